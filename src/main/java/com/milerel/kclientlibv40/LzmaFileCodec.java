/*
 * Compresses and decompresses whole files in the .lzma layout using the SevenZip LZMA encoder and
 * decoder: 5 bytes of coder properties, the uncompressed size as 8 little-endian bytes, then the
 * compressed stream. compressFile derives algorithm, dictionary and fast-byte settings from a
 * level and writes that header; decompressFile reads the header back to configure the decoder and
 * bound its output. The two methods share nothing but this byte layout.
 */
package com.milerel.kclientlibv40;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LzmaFileCodec {
    static void compressFile(String inputFile, String outputFile, int level) throws Exception {
        File input = new File(inputFile);
        File output = new File(outputFile);

        BufferedInputStream inStream  = new BufferedInputStream (new FileInputStream(input));
        BufferedOutputStream outStream = new BufferedOutputStream (
                new FileOutputStream(output));
        
        SevenZip.Compression.LZMA.Encoder encoder = new SevenZip.Compression.LZMA.Encoder();

        // Levels below 5 select algorithm 0, levels 5 and up select 1.
        if (!encoder.SetAlgorithm(level < 5 ? 0 : 1))
            throw new Exception("Incorrect compression mode");
        
        // Example: level 0 gives 1 << 14 (16 KiB), level 3 gives 1 << 20 (1 MiB), level 5 gives 1
        // << 24 (16 MiB), level 6 gives 32 MiB and any level above 6 gives 64 MiB.
        int dictionary = (level <= 5 ? (1 << (level * 2 + 14)) : (level == 6 ? (1 << 25) : (1 << 26)));

        if (!encoder.SetDictionarySize(dictionary))
            throw new Exception("Incorrect dictionary size");
        
        int posStateBits = 2;
        int literalContextBits = 3; // lc
        int literalPosStateBits = 0; // lp
           
        // Levels 0 to 6 use 32 fast bytes, level 7 and up use 64.
        int numFastBytes = (level < 7 ? 32 : 64);

        if (!encoder.SetNumFastBytes(numFastBytes))
            throw new Exception("Incorrect -fb value");

        if (!encoder.SetLcLpPb(literalContextBits, literalPosStateBits, posStateBits))
            throw new Exception("Incorrect -lc or -lp or -pb value");

        // With no end marker, the decoder relies on the size stored in the header to know where
        // the data stops.
        encoder.SetEndMarkerMode(false);

        encoder.WriteCoderProperties(outStream);
        
        // the uncompressed size follows the properties as 8 little-endian bytes
        long fileSize = input.length();
        for (int i = 0; i < 8; i++)
            outStream.write((int) (fileSize >>> (8 * i)) & 0xFF);
        // The -1 sizes tell the encoder the input and output lengths are not given in advance.
        encoder.Code(inStream, outStream, -1L, -1L, null);

        outStream.flush();
        outStream.close();
        inStream.close();    
    }
    
    static void decompressFile(String inputFile, String outputFile) throws Exception {
        File input = new File(inputFile);
        File output = new File(outputFile);

        BufferedInputStream inStream  = new BufferedInputStream (new FileInputStream(input));
        BufferedOutputStream outStream = new BufferedOutputStream (
                new FileOutputStream(output));

        // These 5 bytes are the properties written by WriteCoderProperties in compressFile.
        byte [] propertiesSize = new byte [5];
        if (inStream.read(propertiesSize, 0, 5) != 5)
            throw new Exception("input .lzma file is too short");
        SevenZip.Compression.LZMA.Decoder decoder = new SevenZip.Compression.LZMA.Decoder();

        if (!decoder.SetDecoderProperties(propertiesSize))
            throw new Exception("Incorrect stream properties");
        
        long outSize = 0;
        for (int i = 0; i < 8; i++) {
            int v = inStream.read();
            if (v < 0)
                throw new Exception("Can't read stream size");
            // Example: size bytes 0x10, 0x27 followed by six zero bytes give 0x2710, which is
            // 10000.
            outSize |= ((long)v) << (8 * i);
        }

        // The decoder stops after outSize bytes; a stream that ends early or is corrupt makes Code
        // return false.
        if (!decoder.Code(inStream, outStream, outSize))
            throw new Exception("Error in data stream");
        
        outStream.flush();
        outStream.close();
        inStream.close();        
    }

}
