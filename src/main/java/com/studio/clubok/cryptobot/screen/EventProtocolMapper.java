package com.studio.clubok.cryptobot.screen;

import com.studio.clubok.cryptobot.protocol.EventProtocol;

import io.reactivex.functions.Function;

public final class EventProtocolMapper implements Function {
   public static final EventProtocolMapper INSTANCE = new EventProtocolMapper();

   private EventProtocolMapper() {
   }

   @Override
   public final Object apply(Object o) {
      // Any other input type throws ClassCastException. The same object is returned after
      // StatisticsPanel.buildStatistics.
      EventProtocol protocol = (EventProtocol)o;
      StatisticsPanel.buildStatistics(protocol);
      return protocol;
   }
}
