package ru.torteza.hdw.proto.essp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class StateHandlerTest {

    @Test
    void incompletePayoutOfTwoCurrenciesIsReadAndTheNextEventStillCounts() {
        List<String> events = new ArrayList<>();
        StateHandler handler = new StateHandler(new StateAdapter() {
            @Override
            public void onIncompletePayout(List<IncompleteSum> sums) {
                for (IncompleteSum s : sums) {
                    events.add(s.getDispenced() + "/" + s.getRequested() + " " + s.getCountry());
                }
            }

            @Override
            public void onStacked() {
                events.add("stacked");
            }
        }, 6, Logger.getLogger("essp"));
        // 0xDC, 2 records of paid (4), requested (4), country (3), then 0xEB.
        handler.process(new byte[]{(byte) 0xDC, 2,
                (byte) 0xE8, 0x03, 0, 0, (byte) 0xD0, 0x07, 0, 0, 'R', 'U', 'B',
                (byte) 0xF4, 0x01, 0, 0, (byte) 0xE8, 0x03, 0, 0, 'E', 'U', 'R',
                (byte) 0xEB});
        assertEquals(List.of("1000/2000 RUB", "500/1000 EUR", "stacked"), events);
    }
}
