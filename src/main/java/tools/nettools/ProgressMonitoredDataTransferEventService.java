/*
 * Turns the transfer's progress and completion hooks into events published on the given
 * EventService. Each instance has a random UUID that every notification carries, so subscribers
 * can tell concurrent transfers apart. A ProgressNotification is sent after every chunk, and a
 * DoneNotification is sent once with the final status.
 */
package tools.nettools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.bushe.swing.event.EventService;

public class ProgressMonitoredDataTransferEventService extends ProgressMonitoredDataTransfer{

	private final EventService eventService;
	private final UUID id=UUID.randomUUID();
	
	public UUID getId() {
		return id;
	}
	
	public ProgressMonitoredDataTransferEventService(InputStream from,File to,long maxtransfer,boolean close,EventService eventService) throws IOException{
		super(from, to, maxtransfer, close);
		// Assigned after the superclass constructor; notifications start only after startTransfer,
		// so the field is always set by then.
		this.eventService=eventService;
	}

	public ProgressMonitoredDataTransferEventService(InputStream readFrom,File writeTo,
			long max,boolean closeWhenDone,int bfusiz,EventService eventService) throws IOException{
		super(readFrom,writeTo,max,closeWhenDone,bfusiz);
		this.eventService=eventService;
	}
	
	/**
	 * A non-static inner class, so each notification also holds a reference to the transfer that
	 * published it.
	 */
	public class ProgressNotification{
		private final long current;
		private final long max;
		private final UUID id;
		
		public UUID getId() {
			return id;
		}
		public long getCurrent() {
			return current;
		}
		public long getMax() {
			return max;
		}
		public ProgressNotification(long current, long max, UUID id) {
			super();
			this.current = current;
			this.max = max;
			this.id = id;
		}
	}
	public class DoneNotification{
		private final long current;
		private final long max;
		private final UUID id;
		private final TransferDoneStatus transferDoneStatus;
		public DoneNotification(long current, long max, UUID id,
				TransferDoneStatus transferDoneStatus) {
			this.current = current;
			this.max = max;
			this.id = id;
			this.transferDoneStatus = transferDoneStatus;
		}

		public long getCurrent() {
			return current;
		}
		public long getMax() {
			return max;
		}
		public UUID getId() {
			return id;
		}
		public TransferDoneStatus getTransferDoneStatus() {
			return transferDoneStatus;
		}
	}
	@Override
	protected void notifyDone() {
		// Runs from setDone after done is set and while its lock is held, so getTransferDoneStatus
		// does not throw here; the status can be null when run ended with an unexpected throwable.
		eventService.publish(new DoneNotification(getCurrent(), getMax(), id,getTransferDoneStatus()));
	}
	@Override
	protected void notifyProgress() {
		// Called on the transfer thread after each chunk; the values are a snapshot taken when the
		// event is published.
		eventService.publish(new ProgressNotification(getCurrent(), getMax(), id));
	}	
}
