package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;

/**
 * Слушатель для поиска
 */
interface PortSearcherListener {
        /**
         * Уведомление о состоянии поиска
         */
        void onProgress(DeviceDescription dd, String params); 
    }
