package com.milerel.kclientlibv40;

public class PBKDF2Generator extends org.a.b.f {
    private org.a.b.e digest = null;

    public PBKDF2Generator(){
        this.digest = new org.a.b.b.a_2(new org.a.b.a.b_2());
    }

    public PBKDF2Generator(org.a.b.e digest){
        this.digest = digest;
    }

    private void computeBlock(byte[] password, byte[] salt, int iterations, byte[] blockIndex, byte[] output, int outidx) {
        byte[] generatedBlock = new byte[digest.a()];

        org.a.b.c.a_2 carry = new org.a.b.c.a_2(password);
        digest.a(carry);

        if(salt != null) {
            digest.a(salt, 0, salt.length);
        }

        digest.a(blockIndex, 0, blockIndex.length);
        digest.a(generatedBlock, 0);

        System.arraycopy(generatedBlock, 0, output, outidx, generatedBlock.length);

        if(iterations == 0) {
            throw new IllegalArgumentException("iteration count must be at least 1.");
        }

        for(int i = 1; i < iterations; i++) {
            digest.a(carry);
            digest.a(generatedBlock, 0, generatedBlock.length);
            digest.a(generatedBlock, 0);

            for(int j = 0; j != generatedBlock.length; j++) {
                output[outidx + j] ^= generatedBlock[j];
            }
        }
    }

    private void writeInt(byte[] buff, int i)
    {
        buff[0] = (byte) (i >>> 24);
        buff[1] = (byte) (i >>> 16);
        buff[2] = (byte) (i >>> 8);
        buff[3] = (byte) i;
    }

    private byte[] deriveBytes(int length)
    {
        int hlen = digest.a();
        int l = (length + hlen - 1) / hlen;
        byte[] indexBuff = new byte[4];
        byte[] block = new byte[l * hlen];

        for (int i = 1; i <= l; i++)
        {
            writeInt(indexBuff, i);
            computeBlock(a, b, c, indexBuff, block, (i - 1) * hlen);
        }
        return block;
    }

    public org.a.b.a_2 a(int klen){
        int length = klen / 8;
        byte[] key = deriveBytes(length);
        org.a.b.a_2 cipherP = new org.a.b.c.a_2(key, 0, length);
        return cipherP;
    }

    public org.a.b.a_2 b(int klen){
        return a(klen);
    }
}
