/*
 * Uploads a stored heap dump in the background, in checksummed chunks. It expects params in the
 * order manager, dump file, chunk folder. It asks the server whether a dump is wanted and which
 * chunk checksums it already holds, then reads the dump chunk by chunk, writing each missing chunk
 * to a temporary file, uploading it and deleting it. The dump file is removed only when every
 * upload in this run succeeded, and the manager's task field is cleared at the end in any case.
 */
package app.analytics2.crash;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Uploads a kept heap dump when the server asks for it: the dump is cut into 1 MB chunks, each
 * named by its MD5 checksum, and the chunks the server does not hold yet are sent. The dump is
 * deleted once every chunk is up. Parameters: the manager, the dump file and the chunk folder.
 */
public class HeapDumpTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        HeapDumpManager manager = (HeapDumpManager) params[0];
        File source = (File) params[1];
        File target = (File) params[2];
        try {
            if (source.exists() && manager.remoteService.isHeapDumpFileRequested()) {
                // The dump's modification time identifies it to the server, for both the chunk
                // query and each upload.
                Date date = new Date(source.lastModified());
                String[] chunks = manager.remoteService.requestUploadedChunks(date);
                // A null answer counts as no chunks uploaded, so every chunk is sent.
                List<String> uploaded = Arrays.asList(chunks != null ? chunks : new String[0]);
                target.mkdirs();
                boolean complete = true;
                byte[] buffer = new byte[1024 * 1024];
                try (InputStream in = new FileInputStream(source)) {
                    int length;
                    // Each read fills at most 1 MiB and returns -1 at the end; a 2.5 MiB dump
                    // gives chunks 0 and 1 of 1 MiB and chunk 2 of 0.5 MiB.
                    for (int index = 0; (length = in.read(buffer)) > 0; index++) {
                        // A fresh digest per chunk keeps each checksum covering only that chunk's
                        // bytes.
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        digest.update(buffer, 0, length);
                        StringBuilder checksum = new StringBuilder();
                        for (byte b : digest.digest()) {
                            // Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and
                            // the checksum has 32 characters.
                            checksum.append(String.format("%02x", b));
                        }
                        // Skipped chunks still advance index, so chunk file names keep matching
                        // their position in the dump.
                        if (uploaded.contains(checksum.toString())) {
                            continue;
                        }
                        // The chunk file takes the dump's name followed by the index, such as ".3"
                        // for the fourth chunk.
                        File chunk = new File(target, source.getName() + "." + index);
                        try (FileOutputStream out = new FileOutputStream(chunk)) {
                            out.write(buffer, 0, length);
                        }
                        // &= means one failed upload keeps the dump for a later run; the chunk
                        // file is deleted either way.
                        complete &= manager.remoteService.uploadHeapDumpChunk(date, chunk, checksum.toString());
                        chunk.delete();
                    }
                }
                if (complete) {
                    source.delete();
                }
            }
        } catch (Exception e) {
            manager.logger.error("Heap dump upload failed", e);
        } finally {
            // Locking on the manager orders this reset with any code that checks or sets task
            // under the same lock.
            synchronized (manager) {
                manager.task = null;
            }
        }
        return null;
    }
}
