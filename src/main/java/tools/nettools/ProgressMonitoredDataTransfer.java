/*
 * Copies an input stream into a file on its own thread and reports progress through overridable
 * hooks. Data goes first to a sibling file with a ".tmp" suffix and reaches the target name only
 * by a rename after a full, uncancelled copy. The caller builds the object, calls startTransfer,
 * and may then poll getCurrent or isDone, call cancel, or block in waitForDone. Subclasses get
 * notifyProgress after each chunk and notifyDone once at the end. The outcome is recorded once in
 * transferDoneStatus and can be read only after done is set.
 */
package tools.nettools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A runnable that does a monitored transfer on its own thread.
 * The constructor(from, to, max, close) defines the from stream and the to file, the total amount of data expected
 * (used for progress reporting), and whether from and to will be closed at the end of the transfer.
 */
public abstract class ProgressMonitoredDataTransfer implements Runnable {
	
	private static final Logger logger = LoggerFactory.getLogger(ProgressMonitoredDataTransfer.class);
	private InputStream readFrom;
	private OutputStream writeTo;
	private File FileWriteTo;
	private File tempFile;
	private boolean done;
	private long max;
	private long current;
	private Thread mythread;
	private boolean closeWhenDone;
	/**
	 * Set at most once, by cancel, setSuccess or setError; a second set throws RuntimeException.
	 */
	private TransferDoneStatus transferDoneStatus = null;
	// bfusiz default
	public int delay = 500;
	public int bfusiz = 8 * 1024;	
	
	public ProgressMonitoredDataTransfer(InputStream from,File to,long maxtransfer,boolean close) throws IOException{
		this.readFrom = new BufferedInputStream(from);
		this.FileWriteTo = to;
		this.tempFile = new File(FileWriteTo.getAbsolutePath() + ".tmp");
		// Opening the stream here creates or truncates the temp file as soon as the object is
		// built, before startTransfer.
		this.writeTo = new FileOutputStream(tempFile);
		this.max=maxtransfer;
		// The thread is created but not started; run executes only after startTransfer.
		mythread=new Thread(this);
		done=false;	
		closeWhenDone = close;
		current=0;
	}
	
	public ProgressMonitoredDataTransfer(InputStream readFrom,File writeTo,
			long max,boolean closeWhenDone,int bfusiz) throws IOException{
		this(readFrom, writeTo, max, closeWhenDone);
		// Replaces the buffered wrapper made by the other constructor with the stream as given, so
		// this form reads it directly in chunks of bfusiz bytes; run sees the new bfusiz because
		// the thread has not started yet.
		this.readFrom = readFrom;
		this.max=max;
		this.closeWhenDone = closeWhenDone;
		this.bfusiz =  bfusiz;
	}
	
	public final void startTransfer(){
		mythread.start();
	}
	public enum TransferDoneStatus{
		SUCSESS,ERROR,CANCELED
	}
	public final void cancel(){

		// Does nothing if the thread never started or has already finished, and sets no status
		// once run has set its own. The status is set before the interrupt so that run sees
		// isCanceled and skips the rename; waitForDone then blocks until run returns, leaving the
		// temp file in place.
		if ((mythread!=null)&&(mythread.isAlive())){
			synchronized (this) {
				if (transferDoneStatus == null) {
					setTransferDoneStatus(TransferDoneStatus.CANCELED);
				}
			}
			mythread.interrupt();
			waitForDone();
		}
	}
	
	
	
	
	public File getFileWriteTo() {
		return FileWriteTo;
	}
	
	public  File getTempFile() {
		return tempFile;
	}

	
	/**
	 * Public, but the one-time rule applies to outside callers too: setting a status other than
	 * CANCELED before run finishes makes run's own status call throw.
	 */
	public synchronized void setTransferDoneStatus(
			TransferDoneStatus transferDoneStatus) {
		if (this.transferDoneStatus!=null){
			throw new RuntimeException("should not set done statue more then once");
		}
		this.transferDoneStatus = transferDoneStatus;
	}
	public final synchronized long getCurrent(){
		return current;
	}
	private synchronized void addToCurrent(int x){
		current+=x;
	}
	public final synchronized boolean isDone(){
		return done;
	}
	private synchronized void setDone(){
		done=true;
		notifyDone();
	}
	public final long getMax(){
		return max;
	}
	protected void notifyDone() {
	}
	protected void notifyProgress() {}
	public final boolean isCanceled() {
		return transferDoneStatus!=null&&transferDoneStatus == TransferDoneStatus.CANCELED;
	}
	public final void waitForDone() {
		try {
			// If the waiting thread is interrupted, the wait ends early and the interrupt flag is
			// set again for the caller to see.
			mythread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public final void run() {	
		try {			
			try{
				byte buf[] = new byte[bfusiz];
				int cc;
				// read returns -1 at the end of the stream, which ends the loop; each chunk is at
				// most bfusiz bytes.
				cc = readFrom.read(buf, 0, bfusiz);
				while (cc > 0) {				
	                writeTo.write(buf, 0, cc);
					addToCurrent(cc);					
					// Interruption is checked only between chunks, after the chunk has been
					// written and counted, so cancel takes effect only once the current read
					// returns.
					if (mythread.isInterrupted()) {
						logger.debug("transfer interupted by user. trasfered : " + current + "/" + max);
						writeTo.flush();
						writeTo.close();
						break;
					}
					notifyProgress();									
					cc = readFrom.read(buf, 0, bfusiz);				
				}
				// After an interrupt without cancel, the status is not CANCELED, so this branch
				// still flushes, closes and renames.
				if (!isCanceled()) {					
					logger.debug("Writing of file " + FileWriteTo.getAbsolutePath() +  " Compleated");		
					writeTo.flush();
					logger.debug("Flush of file " + FileWriteTo.getAbsolutePath() +  " Compleated");
					writeTo.close();
					logger.debug("Close of file " + FileWriteTo.getAbsolutePath() +  " Compleated");						
					logger.debug("trying to rename " + tempFile.getAbsolutePath() +  " to " + FileWriteTo.getAbsolutePath());
					// renameTo reports failure by returning false rather than throwing; false
					// becomes ERROR and the temp file stays behind.
					final boolean renamePass = tempFile.renameTo(FileWriteTo);				
					if (renamePass) {
						logger.debug("Rename succedded");
						setSuccess();	
					}
					else {
						logger.error("Rename of " + tempFile.getAbsolutePath() +  " to " + FileWriteTo.getAbsolutePath() + " Failed !");
						setError("Could not rename temp file to destination file");		
					}
				}				
			}
			catch(IOException ie) {
				// IO failures are recorded as ERROR and then fall through to the normal finish
				// below.
				setError("IO exception: " + ie);				
			}
		}
		catch(Throwable e){
			// Any other throwable still marks the transfer done and closes the streams before it
			// is rethrown; the status may stay null in that case.
			setDone();
			if (closeWhenDone) {
				if (readFrom!=null){
					try {
						readFrom.close();
					}
					catch(Exception e1) {
						logger.debug("Caught exception while trying to close readFromfile " + e1);
						System.out.println("Caught exception while trying to close readFromfile " + e1);		
					}
				}
				if (writeTo!=null){
					try {
						writeTo.close();
					}
					catch(Exception e1) {
						logger.debug("Caught exception while trying to close writeTo " + e1);
						System.out.println("Caught exception while trying to close writeTo " + e1);		
					}
				}
			}
			throw e;
		}
		// setDone runs before the streams are closed, so notifyDone listeners see the final status
		// while closing is still pending.
		setDone();
		if (closeWhenDone) {
			if (readFrom!=null){
				try {
					readFrom.close();
				}
				catch(Exception e) {
					logger.debug("Caught exception while trying to close readFromfile " + e);
					System.out.println("Caught exception while trying to close readFromfile " + e);		
				}
			}
			if (writeTo!=null){
				try {
					writeTo.close();
				}
				catch(Exception e) {
					logger.debug("Caught exception while trying to close writeTo " + e);
					System.out.println("Caught exception while trying to close writeTo " + e);		
				}
			}
		}
	}

	private synchronized void setSuccess() {
		// A cancel that came after run's last isCanceled check keeps its status.
		if (!isCanceled()) {
			setTransferDoneStatus(TransferDoneStatus.SUCSESS);
		}
		
	}

	private synchronized void setError(String msg){
		logger.debug("Transfer problem: " + msg);
		if (!isCanceled()) {
			setTransferDoneStatus(TransferDoneStatus.ERROR);
		}
	}

	public TransferDoneStatus getTransferDoneStatus() {
		// Calling this before done throws IllegalStateException, which is why notifyDone, called
		// only after done is set, can rely on it.
		if (isDone()) {
			return transferDoneStatus;
		}
		throw new IllegalStateException("not done");
	}	
}
