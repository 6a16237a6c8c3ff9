/*
 * Checks that LzmaFileCodec round-trips a file: a repetitive text is compressed to a small .lzma
 * file and decompressed back to the same bytes.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The .lzma files that the synchronisation sends and receives. */
@RunWith(RobolectricTestRunner.class)
public class LzmaFileCodecTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressedFileDecompressesToTheSameBytes() throws Exception {
        File in = tmp.newFile("data.txt"), packed = tmp.newFile("data.lzma"), out = tmp.newFile("data.out");
        // Each line is 22 bytes, so 500 repeats make 11000 bytes of highly repetitive input.
        byte[] data = "SELECT * FROM MFPAG;\r\n".repeat(500).getBytes("UTF-8");
        Files.write(in.toPath(), data);
        LzmaFileCodec.compressFile(in.getPath(), packed.getPath(), 5);
        // The packed file must be under 1100 bytes, a tenth of the 11000 input bytes.
        assertTrue(packed.length() < data.length / 10);
        LzmaFileCodec.decompressFile(packed.getPath(), out.getPath());
        // A byte-for-byte comparison catches lost or altered data, including the CR LF pairs.
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }
}
