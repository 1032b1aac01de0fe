/*
 * Asks a binder service to dump its state into a pipe, then reads that text back under a time
 * limit and a size cap. read sends DUMP_TRANSACTION one-way, carrying the pipe's write end and an
 * empty argument list. It then closes its own copy of the write end and polls and reads the read
 * end. Reading stops at end of file, at the 2.5 second deadline, or on exceeding 4 MiB, and the
 * bytes are decoded as UTF-8.
 */
package tw.quaverio.telecom;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Bounded binder dump helper. */
final class RegistryBinderDump {
    /**
     * A null service is reported as an IOException rather than a NullPointerException.
     */
    static String read(IBinder service) throws Exception {
        if (service == null) throw new IOException("Telephony registry unavailable");
        ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createPipe();
        try (ParcelFileDescriptor read = descriptors[0];
             ParcelFileDescriptor write = descriptors[1]) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // The deadline is taken before the transact call, so sending the request and reading
            // the output share one 2500 ms budget.
            long deadline = SystemClock.elapsedRealtime() + 2500L;
            try {
                data.writeFileDescriptor(write.getFileDescriptor());
                // An empty string array means the dump receives no arguments.
                data.writeStringArray(new String[0]);
                // A one-way call returns without waiting for the dump to finish. A false result
                // means the binder did not handle the dump code at all.
                if (!service.transact(IBinder.DUMP_TRANSACTION, data, reply, IBinder.FLAG_ONEWAY)) {
                    throw new IOException("Registry dump rejected");
                }
                // A one-way call usually leaves the reply empty, so only check it when present.
                if (reply.dataSize() > 0) reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
            // The local write end must be closed so that read returns 0 once the service closes
            // its own copy. Without this the loop could never see end of file and would run into
            // the timeout.
            write.close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            StructPollfd poll = new StructPollfd();
            poll.fd = read.getFileDescriptor();
            poll.events = (short) OsConstants.POLLIN;
            while (true) {
                // The remaining time is recomputed on every pass. For example, if 1800 ms have
                // passed, poll waits at most 700 ms, and a 0 return means nothing arrived in that
                // time.
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0 || Os.poll(new StructPollfd[] {poll}, (int) remaining) == 0) {
                    throw new IOException("Registry read timed out");
                }
                // POLLHUP is not in this mask. A hung-up pipe therefore falls through to Os.read,
                // which returns 0 and ends the loop normally.
                if ((poll.revents & (OsConstants.POLLERR | OsConstants.POLLNVAL)) != 0) {
                    throw new IOException("Registry pipe closed unexpectedly");
                }
                int count = Os.read(read.getFileDescriptor(), buffer, 0, buffer.length);
                if (count == 0) break;
                // The cap is checked before any bytes are appended. For example, 4,190,000 bytes
                // already held plus a full 8192-byte chunk gives 4,198,192, which exceeds
                // 4,194,304 and throws.
                if (output.size() + count > 4 * 1024 * 1024) {
                    throw new IOException("Registry output limit exceeded");
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
