/*
 * Holds order fields and a status value; awaitResult sets result to zero, sleeps in 20 ms steps
 * while it is negative, then returns it.
 */
package talradex.system.pay;

import talradex.system.client.GameView;

public final class PaymentPoller {
 
 public int status = 1;
 public String orderNo = null;
 public String productName = null;
 byte result = -127;
 public PaymentPoller( GameView gameCanvas ) { }

 public final byte awaitResult()
 {
  result = 0;
  while ( result < 0 )
  {
   try { Thread.sleep(20); }
   catch ( Exception e ) { e.printStackTrace(); }
  }
  return result;
 }

}
