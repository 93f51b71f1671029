package ru.torteza.skin.smoke.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Weather icon names map to the icon font's glyphs by the words they hold; precipitation wins over
 * clouds, and an unknown name gives the same glyph as a missing icon.
 */
class WeatherIconMapperTest {

    @Test
    void namesMapToGlyphs() {
        assertEquals("\uF185", WeatherIconMapper.mapIcon("wsymbol_0001_sunny"));
        assertEquals("\uF186", WeatherIconMapper.mapIcon("wsymbol_0008_clear_sky_night"));
        assertEquals("\uF0E9", WeatherIconMapper.mapIcon("wsymbol_0009_light_rain_showers"));
        assertEquals("\uF0E7", WeatherIconMapper.mapIcon("Thunderstorm"));
        assertEquals(WeatherIconMapper.UNKNOWN, WeatherIconMapper.mapIcon("xyz"));
        assertEquals(WeatherIconMapper.UNKNOWN, WeatherIconMapper.mapIcon(null));
    }
}
