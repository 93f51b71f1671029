package ru.torteza.hdw.dev.cashdisp;

/**
 * Общий интерфейс канала по которому ожидается событие «пуст»
 */
public interface EmptyChannel {

    /**
     * Channel types
     */
    public static enum ChannelId {

        Primary,
        Secondary,
        Top,
        Bottom,

    }

    /**
     * Returns the id of this channel.
     * @return channel id
     */
    ChannelId getChannelId();

    /**
     * Resets the channel state.
     */
    void reset();

}
