package ru.torteza.input.model;

/**
 * Простой интерфейс для вычислений
 */
public interface Calculator 
{
  /**
   * Проводит вычисления
   * 
   * @return результат вычислений
   */
  int calculate();
}
