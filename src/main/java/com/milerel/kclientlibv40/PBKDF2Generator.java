/*
 * Derives key and IV bytes with PBKDF2 from the password, salt and iteration count held by
 * PBEParametersGenerator, using HMAC-SHA1 unless another Mac is given. init must run first so that
 * those fields are set. deriveBytes fills whole MAC-sized blocks into one buffer, and the public
 * methods slice that buffer into a key, or into a key followed by an IV.
 */
package com.milerel.kclientlibv40;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class PBKDF2Generator extends PBEParametersGenerator {
    private Mac mac = null;

    public PBKDF2Generator(){
        this.mac = new HMac(new SHA1Digest());
    }

    public PBKDF2Generator(Mac mac){
        this.mac = mac;
    }

    /**
     * Writes U1 xor U2 xor … xor Uc at output[outidx]. U1 is HMAC(password, salt || blockIndex)
     * and each later U is HMAC(password, previous U), reusing generatedBlock. A null salt is
     * skipped, and zero iterations throws.
     */
    private void computeBlock(byte[] password, byte[] salt, int iterations, byte[] blockIndex, byte[] output, int outidx) {
        byte[] generatedBlock = new byte[mac.getMacSize()];

        KeyParameter carry = new KeyParameter(password);
        mac.init(carry);

        if(salt != null) {
            mac.update(salt, 0, salt.length);
        }

        mac.update(blockIndex, 0, blockIndex.length);
        mac.doFinal(generatedBlock, 0);

        System.arraycopy(generatedBlock, 0, output, outidx, generatedBlock.length);

        if(iterations == 0) {
            throw new IllegalArgumentException("iteration count must be at least 1.");
        }

        for(int i = 1; i < iterations; i++) {
            mac.init(carry);
            mac.update(generatedBlock, 0, generatedBlock.length);
            mac.doFinal(generatedBlock, 0);

            for(int j = 0; j != generatedBlock.length; j++) {
                output[outidx + j] ^= generatedBlock[j];
            }
        }
    }

    /**
     * Writes big-endian into the first four bytes, so block 1 becomes 00 00 00 01.
     */
    private void writeInt(byte[] buff, int i)
    {
        buff[0] = (byte) (i >>> 24);
        buff[1] = (byte) (i >>> 16);
        buff[2] = (byte) (i >>> 8);
        buff[3] = (byte) i;
    }

    private byte[] deriveBytes(int length)
    {
        int hlen = mac.getMacSize();
        // Ceiling division: with the 20-byte HMAC-SHA1 output, a 32-byte request gives l = (32 +
        // 19) / 20 = 2, a 40-byte buffer whose first 32 bytes are used.
        int l = (length + hlen - 1) / hlen;
        byte[] indexBuff = new byte[4];
        byte[] block = new byte[l * hlen];

        for (int i = 1; i <= l; i++)
        {
            writeInt(indexBuff, i);
            computeBlock(password, salt, iterationCount, indexBuff, block, (i - 1) * hlen);
        }
        return block;
    }

    /**
     * klen is in bits and is rounded down to whole bytes, so 100 bits yields 12 bytes.
     */
    public CipherParameters generateDerivedParameters(int klen){
        int length = klen / 8;
        byte[] key = deriveBytes(length);
        return new KeyParameter(key, 0, length);
    }

    /**
     * Key and IV come from one derivation: a 256-bit key with a 128-bit IV derives 48 bytes; bytes
     * 0–31 become the key and bytes 32–47 the IV.
     */
    public CipherParameters generateDerivedParameters(int klen, int ivlen){
        int length = klen / 8;
        int ivLength = ivlen / 8;
        byte[] key = deriveBytes(length + ivLength);
        return new ParametersWithIV(new KeyParameter(key, 0, length), key, length, ivLength);
    }

    public CipherParameters generateDerivedMacParameters(int klen){
        return generateDerivedParameters(klen);
    }
}
