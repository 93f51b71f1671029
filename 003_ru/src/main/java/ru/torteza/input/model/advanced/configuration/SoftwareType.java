package ru.torteza.input.model.advanced.configuration;

/**
 * The kind of software a scenario runs in; help texts are chosen per type.
 */
public enum SoftwareType {
    Any, Terminal, RMA, Keeper, Keeper_Android, Keeper_Ios, Keeper_Web, Mobile_Android, Mobile_Ios
}
