/*
 * Holds tube fill data: a bit mask of full tubes and a coin count per coin type. processPayout
 * reads the counts for channels 0..15.
 */
package ru.torteza.hardware.device.cashin.coin;

import java.util.Arrays;

public final class TubeStatus
{
  private final int fullTubeMask;
  private final int[] coinCount;
  
  public TubeStatus(int fullTubeMask, int[] coinCount)
  {
    this.fullTubeMask = fullTubeMask;
    this.coinCount = coinCount;
  }
  
  private boolean isTubeFull(int coinType)
  {
    if ((this.fullTubeMask >> coinType & 0x1) > 0) {
      return true;
    }
    return false;
  }
  
  public final int getCoinCount(int coinType)
  {
    if ((coinType < 0) || (coinType >= this.coinCount.length)) {
      return 0;
    }
    return this.coinCount[coinType];
  }
  
  @Override
  public final String toString()
  {
    return "TubeStatus{isFullTubeMask=" + this.fullTubeMask + ", coinCount=" + Arrays.toString(this.coinCount) + '}';
  }
}
