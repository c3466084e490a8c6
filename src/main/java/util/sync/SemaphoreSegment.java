/*
 * One node in a linked chain of segments, each holding Scheduler.getSegmentSize() atomic slots.
 * Cancelling a waiter overwrites its slot with Scheduler's cancelled state, then reports the
 * cleaned slot to the base class through onSlotCleaned.
 */
package util.sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import util.concurrent.SegmentBase;
import util.concurrent.SlotState;
import y2.i_2;

final class SemaphoreSegment extends SegmentBase {
    private final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        this.slots = new AtomicReferenceArray(Scheduler.getSegmentSize());
    }

    @Override
    public int getSize() {
        // Re-reads the Scheduler value rather than the array length, so it matches the array only
        // while that value stays fixed.
        return Scheduler.getSegmentSize();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public void onCancellation(int index, Throwable cause, i_2 context) {
        SlotState taken = Scheduler.getCancelledState();
        this.getSlots().set(index, taken);
        this.onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
    }
}
