package com.studio.clubok.cryptobot.screen;

import com.studio.clubok.cryptobot.protocol.EventProtocol;

import d.a.i.e_2;

public final class EventProtocolMapper implements e_2 {
   public static final EventProtocolMapper INSTANCE = new EventProtocolMapper();

   private EventProtocolMapper() {
   }

   @Override
   public final Object apply(Object o) {
      // Any other input type throws ClassCastException. The same object is returned after
      // StatisticsPanel.processEvent.
      EventProtocol protocol = (EventProtocol)o;
      StatisticsPanel.processEvent(protocol);
      return protocol;
   }
}
