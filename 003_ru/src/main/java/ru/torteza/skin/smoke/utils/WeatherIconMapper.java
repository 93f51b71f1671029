package ru.torteza.skin.smoke.utils;

import java.util.Locale;

/**
 * Переводит название значка погоды из справочника (например, "wsymbol_0009_light_rain_showers")
 * в знак шрифта значков (fontawesome): солнце, луна, облако, зонт, снежинка, молния. Название,
 * в котором нет ни одного из известных слов, даёт тот же знак, что и отсутствующий значок.
 */
public final class WeatherIconMapper {

    static final String UNKNOWN = "\uF00D";

    private WeatherIconMapper() {
    }

    public static String mapIcon(String icon) {
        final String name = icon == null ? "" : icon.toLowerCase(Locale.ENGLISH);
        if (name.contains("thunder") || name.contains("storm")) {
            return "\uF0E7";
        }
        if (name.contains("snow") || name.contains("sleet") || name.contains("ice") || name.contains("blizzard")) {
            return "\uF2DC";
        }
        if (name.contains("rain") || name.contains("shower") || name.contains("drizzle")) {
            return "\uF0E9";
        }
        if (name.contains("cloud") || name.contains("overcast") || name.contains("fog") || name.contains("mist")) {
            return "\uF0C2";
        }
        if (name.contains("night")) {
            return "\uF186";
        }
        if (name.contains("sun") || name.contains("clear")) {
            return "\uF185";
        }
        return UNKNOWN;
    }
}
