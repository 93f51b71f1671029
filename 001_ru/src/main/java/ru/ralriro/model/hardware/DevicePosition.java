package ru.ralriro.model.hardware;

/**
 * Where a device is mounted on the front of the point.
 */
public enum DevicePosition {
    TopLeft, TopCenter, TopRight,
    MiddleLeft, MiddleCenter, MiddleRight,
    BottomLeft, BottomCenter, BottomRight
}
