package ru.torteza.input.model.advanced.actions;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * One step of a scenario script. It does its work on the context and then continues the chain
 * (normally with context.execute()).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
public interface ActionElement extends Serializable {

    void execute(ActionContext context) throws ExecuteException;
}
