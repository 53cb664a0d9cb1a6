/*
 * Runs ProgressMonitoredDataTransfer and its event-service subclass on temporary files, collecting
 * every published event in a thread-safe list. One test checks chunked progress, a single done
 * notification and an exact copy. One cancels mid-transfer and expects no target file. One cancels
 * from inside notifyDone to check that a late cancel keeps a finished transfer's outcome.
 */
package tools.nettools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bushe.swing.event.EventService;
import org.bushe.swing.event.EventSubscriber;
import org.bushe.swing.event.ThreadSafeEventService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.nettools.ProgressMonitoredDataTransfer.TransferDoneStatus;
import tools.nettools.ProgressMonitoredDataTransferEventService.DoneNotification;
import tools.nettools.ProgressMonitoredDataTransferEventService.ProgressNotification;

class ProgressMonitoredDataTransferEventServiceTest {

    @TempDir
    Path dir;

    private final EventService eventService = new ThreadSafeEventService();
    /**
     * Events arrive on the transfer thread while the test thread reads them, hence a copy-on-write
     * list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    {
        // Subscribing to Object.class receives every event on this service; JUnit creates a new
        // instance for each test, so every test starts with an empty list.
        eventService.subscribeStrongly(Object.class, (EventSubscriber<Object>) events::add);
    }

    private List<DoneNotification> doneNotifications() {
        return events.stream().filter(DoneNotification.class::isInstance).map(DoneNotification.class::cast).collect(Collectors.toList());
    }

    @Test
    void transfersInChunksPublishingProgressAndDone() throws Exception {
        // 300 KB read in 4096-byte chunks is 75 chunks, well above the ten progress events
        // asserted; the fixed seed makes the content repeatable.
        byte[] input = new byte[300 * 1024];
        new Random(7).nextBytes(input);
        File target = dir.resolve("target.bin").toFile();
        ProgressMonitoredDataTransferEventService transfer = new ProgressMonitoredDataTransferEventService(
                new ByteArrayInputStream(input), target, input.length, true, 4096, eventService);

        transfer.startTransfer();
        transfer.waitForDone();

        // Progress must rise strictly, so no two events may report the same byte count.
        List<Long> progress = events.stream().filter(ProgressNotification.class::isInstance)
                .map(e -> ((ProgressNotification) e).getCurrent()).collect(Collectors.toList());
        assertTrue(progress.size() > 10);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        List<DoneNotification> done = doneNotifications();
        assertEquals(1, done.size());
        assertEquals(TransferDoneStatus.SUCSESS, done.get(0).getTransferDoneStatus());
        assertEquals(transfer.getId(), done.get(0).getId());
        assertEquals(input.length, done.get(0).getCurrent());
        assertArrayEquals(input, Files.readAllBytes(target.toPath()));
        // After a successful transfer the transfer's temporary file must be gone.
        assertFalse(transfer.getTempFile().exists());
    }

    @Test
    void aCancelledTransferLeavesNoTarget() throws Exception {
        // hands out a 1 KB chunk every 20 ms, for far longer than the test waits
        InputStream slowInput = new InputStream() {
            @Override
            public int read() {
                // Returns byte value 0, never -1, so single-byte reads also never reach end of
                // stream.
                return 0;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Never returns -1, so the input keeps going until the transfer stops reading it.
                return Math.min(length, 1024);
            }
        };
        File target = dir.resolve("cancelled.bin").toFile();
        ProgressMonitoredDataTransferEventService transfer = new ProgressMonitoredDataTransferEventService(
                slowInput, target, 100 * 1024 * 1024, true, 1024, eventService);

        transfer.startTransfer();
        // Waits until at least four 1 KB chunks are counted, so the cancel arrives after copying
        // has begun.
        while (transfer.getCurrent() < 4096) {
            Thread.sleep(10);
        }
        transfer.cancel();

        // After cancel returns, the status must already read CANCELED, a CANCELED done
        // notification must have been published, and the partial target must be gone.
        assertEquals(TransferDoneStatus.CANCELED, transfer.getTransferDoneStatus());
        assertEquals(TransferDoneStatus.CANCELED, doneNotifications().get(0).getTransferDoneStatus());
        assertFalse(target.exists());
    }

    @Test
    void aCancelWhileTheTransferFinishesKeepsItsOutcome() throws Exception {
        File target = dir.resolve("finishing.bin").toFile();
        List<RuntimeException> cancelFailures = new CopyOnWriteArrayList<>();
        List<Thread> cancellers = new CopyOnWriteArrayList<>();
        ProgressMonitoredDataTransfer transfer = new ProgressMonitoredDataTransfer(new ByteArrayInputStream(new byte[10]), target, 10, true) {
            @Override
            protected void notifyDone() {
                // the caller cancels after the status is set, while the transfer thread still runs
                Thread canceller = new Thread(() -> {
                    try {
                        cancel();
                    } catch (RuntimeException e) {
                        cancelFailures.add(e);
                    }
                });
                cancellers.add(canceller);
                canceller.start();
                // Spins until the canceller leaves NEW and RUNNABLE, meaning it has either
                // finished or is blocked waiting on the transfer, before notifyDone returns.
                while (canceller.getState() == Thread.State.NEW || canceller.getState() == Thread.State.RUNNABLE) {
                    Thread.onSpinWait();
                }
            }
        };

        transfer.startTransfer();
        transfer.waitForDone();
        // Joined so that any exception thrown by cancel is recorded before the assertions run.
        cancellers.get(0).join();

        // A cancel that arrives after completion must not throw, must not replace SUCSESS, and
        // must leave the target file in place.
        assertEquals(List.of(), cancelFailures);
        assertEquals(TransferDoneStatus.SUCSESS, transfer.getTransferDoneStatus());
        assertTrue(target.exists());
    }
}
