/*
 * Applies a change of read/write interest, or a close, to one SelectionKey; SelectorThread runs it
 * so the change happens on the selector thread.
 */
package com.melviza.common.comms;

import com.melviza.common.DebugLog;
import java.io.IOException;
import java.nio.channels.SelectionKey;

final class InterestTask
    implements SelectorTask
{
    final SelectorThread owner;
	SelectionKey key;
	boolean readInterest;
	boolean writeInterest;
	boolean closeChannel;
	private boolean done;

	InterestTask(SelectorThread owner, SelectionKey key, boolean readInterest, boolean writeInterest, boolean closing)
	{
		this.owner = owner;
		this.key = key;
		this.readInterest = readInterest;
		this.writeInterest = writeInterest;
		this.closeChannel = closing;
	}

    @Override
    public final void markDone() {
        this.done = true;
    }

    @Override
    public final boolean isDone() {
        return this.done;
    }

    @Override
    public final void run() {
        if (this.closeChannel) {
            // Cancelling first deregisters the key from the selector before the channel itself is
            // closed.
            this.key.cancel();
            try {
                this.key.channel().close();
            } catch (IOException ex) {
            }
        } else {
            int ops = 0;
            if (this.readInterest) {
                // The two flags are separate bits, so adding works like OR: both set gives OP_READ
                // + OP_WRITE = 1 + 4 = 5.
                ops += SelectionKey.OP_READ;
            }
            if (this.writeInterest) {
                ops += SelectionKey.OP_WRITE;
            }
            // Setting interest on a cancelled key throws CancelledKeyException, so a key closed
            // earlier is only logged.
            if (this.key.isValid()) {
                this.key.interestOps(ops);
            } else {
                DebugLog.logWithDefaultTag("COMMS", "NOT modifying a cancelled selKey");
            }
        }
	}
}
