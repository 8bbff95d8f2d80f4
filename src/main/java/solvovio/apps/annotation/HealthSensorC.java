package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.pod.MsgQueue;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.Proxy;

public
class HealthSensorC extends DOImplementation implements HealthSensorClient {

  private HealthSensorProxy stub;

  // Used to serialize fetching updates with the channel state.
  
  private MsgQueue queue;

  // Last fetch state, resent whenever a channel starts.
  
  private int fetchStart;
  private int fetchCount;
  private int fetchLimit;
   
  protected void rpcStart(Channel channel) throws IOException {
    stub = new HealthSensorProxy(this, channel);
    queue = msgQueue();
    // Replays the last recorded fetch range on every new channel, so a range set while
    // disconnected still reaches the peer. Before any call to fetching, all three values are zero.
    stub.sFetching(fetchStart, fetchCount, fetchLimit);
  }
  
  protected void rpcEnd(Proxy p) {
    stub = null;
  }

  public void nowShowingMain(long[] progressTimes, int len) {
    if (stub != null) {
      // Send the current time along with the data.
      long now = System.currentTimeMillis();
      // Only the first len entries of progressTimes are sent.
      stub.sNowShowingMain(progressTimes, 0, len, now);
    }
  }
    
  public void fetching(int start, int count, int limit) {
    // Save for the next connect
    fetchStart = start;
    fetchCount = count;
    fetchLimit = limit;
    // queue is set only in rpcStart, so before the first channel starts the range is only
    // recorded.
    if (queue != null) {
      synchronized(queue) {
        // The stub may be cleared when the channel ends
        if (stub != null) {
          stub.sFetching(start, count, limit);
        }
      }
    }
  }

}
