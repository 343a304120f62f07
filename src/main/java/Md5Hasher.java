/**
 * Computes the MD5 digest of a string and returns it as 32 uppercase hex characters. hash resets
 * the chaining state and feeds the string's bytes to update. update gathers them in the 64-byte
 * buffer and runs transform on each full block, mixing it into state. finish then pads the
 * message, appends its bit length and writes state out as the digest bytes. Words are held in
 * longs but the rounds go through int casts, so only the low 32 bits of each value count, and
 * encodeLongs writes only those. md5 creates a new instance for each call.
 */
public class Md5Hasher {
    
    /**
     * A 0x80 byte followed by zeros; finish feeds between 1 and 64 of these bytes, so the message
     * is always followed by a single 1 bit, then zeros, before the length.
     */
    static final byte[] PADDING = new byte[]
        {(byte)0x80,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
        0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    
    private long[] state = new long[4];   // 校验和数组
    private long[] bitCount = new long[2];     // 64bit值，记录已处理的bit数
    private byte[] buffer = new byte[64];     // 块缓存
    private byte[] digestBytes = new byte[16];     // 摘要
    /**
     * Set to the last result of hash, which also returns it.
     */
    public String digest;    // 摘要
    
    
    /**
     * For "abc", update leaves 3 bytes in the buffer with bitCount 24. finish then pads 53 bytes
     * to reach offset 56 and adds the 8 length bytes, so one block is transformed before state is
     * written out.
     */
    public String hash(String _txt){
        reset();  // 开始下面三个函数之前加
        // getBytes uses the platform default charset, so non-ASCII text can give different digests
        // on different platforms.
        byte[] txtBytes = _txt.getBytes();
        update(txtBytes, txtBytes.length);
        finish();
        
        digest = "";
        for(int i=0; i<16; i++){
            digest += byteToHex(digestBytes[i]);
        }
        return digest;
    }
    
    public Md5Hasher(){
        reset();
    }
    
    /**
     * The buffer is not cleared: with bitCount at zero, the next update writes from offset 0, and
     * transform only reads complete blocks.
     */
    private void reset(){
        bitCount[0] = bitCount[1] = 0L;
        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }
    
    
    // md5公共函数
    private long funcF(long x, long y, long z){
        return (x & y) | (~x & z);
    }
    private long funcG(long x, long y, long z){
        return (x & z) | (y & ~z);
    }
    private long funcH(long x, long y, long z){
        return x ^ y ^ z;
    }
    private long funcI(long x, long y, long z){
        return y ^ (x | ~z);
    }
    
    /**
     * Adds the mixing function, message word and constant to a, rotates the low 32 bits left by s
     * using int shifts, then adds b. For example, when (int)t is 0x80000000 and s is 7, the top
     * bit wraps round to give 0x40.
     */
    private long roundF(long a, long b, long c, long d, long x, long s, long ac){
        long t = (a + (funcF(b,  c, d) + x + ac));
        return  (b + ((int)t<<(int)s | (int)t>>>(int)(32-s)) );
    }

    private long roundG(long a, long b, long c, long d, long x, long s, long ac){
        long t = (a + (funcG(b,  c, d) + x + ac));
        return  (b + ((int)t<<(int)s | (int)t>>>(int)(32-s)) );
    }

    private long roundH(long a, long b, long c, long d, long x, long s, long ac){
        long t = (a + (funcH(b,  c, d) + x + ac));
        return  (b + ((int)t<<(int)s | (int)t>>>(int)(32-s)) );
    }

    private long roundI(long a, long b, long c, long d, long x, long s, long ac){
        long t = (a + (funcI(b,  c, d) + x + ac));
        return  (b + ((int)t<<(int)s | (int)t>>>(int)(32-s)) );
    }

    
    // _input: 输入的数据， sz:大小
    private void update(byte[] _input, int sz){
        long index,part_len;
        int i=0;

        
        // The number of bytes already waiting in the buffer is the bit count divided by 8, modulo
        // 64; for example, 600 bits gives 75 bytes, so index is 11.
        index = (bitCount[0] >>> 3) & 0x3f;   // 3bit = 64bit /8 * 8    0x3f=63
        if ((bitCount[0] += (sz << 3)) < (sz << 3))  // overflow cause by (sz<<3)
          bitCount[1]++;
        bitCount[1] += (sz >>> 29);        // sz >>> 29 = sz << 3 / 2^32   overflow,

        part_len = 64 - index;
        
        // 输入比剩下的空间大数据直接放到后面
        if(sz >= part_len){
            // 复制直到buffer满后处理
            copyBytes(buffer, _input, (int)index, 0, (int)part_len);
            // Once the buffer's free space is filled, the block is complete; further whole 64-byte
            // chunks are transformed directly, and i ends at the first input byte not yet used.
            transform(buffer);

            // 处理完buffer后的数据
            for(i=(int)part_len; i+63 < sz; i+=64){
                // With 11 bytes buffered and sz 200, part_len is 53: chunks start at i=53 and
                // i=117, the loop stops at i=181, and the last 19 bytes go to the buffer start.
                byte[] b_temp = new byte[64];
                
                copyBytes(b_temp, _input, 0, i, 64);
                
                transform(b_temp);
            }
            // 一次处理完了一块了，清空剩下的
            index = 0;
        }
        
        // 把剩余的数据放回LOCAL的BUFFER中
        copyBytes(buffer, _input, (int)index, i, sz-i);
    }
    
    
    // final
    private void finish(){
        // The length must be captured in bits before padding, because the update calls below add
        // to bitCount.
        byte[] bits = new byte[8];
        long index, padLen;
        
        // 保存64bit被处理数的值
        encodeLongs(bits, bitCount, 8);   // 位
        
        index = (bitCount[0] >>> 3) & 0x3f; // 字节
        // The padding brings the data to 56 bytes modulo 64, so the 8 length bytes complete a
        // block; an index of 3 needs 53 bytes, while an index of 60 needs 60 bytes and spills into
        // a second block.
        padLen = (index < 56) ? (56 - index) : (120 - index);
        
        update(PADDING, (int)padLen);

        // 放入bitCount字节中后进行计算
        update(bits, 8);

        // Writes the four 32-bit state words, low byte first, into the 16 digest bytes.
        encodeLongs(digestBytes, state, 16);   // 从用户寄存器取出saved信息
    }
   

    
    // 复制 _src 长度 _size 从 _srcOffset 到 _destOffset
    private void copyBytes(byte[] _dest, byte[] _src, int _destOffset, int _srcOffset, int _size){
        for(int i=0;i<_size;i++){
            _dest[_destOffset+i] = _src[_srcOffset+i];
        }
    }
    
    private void transform(byte[] base) {
        long a, b, c, d;
    
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];
        
        long[] x = new long[16];       // 从base中的byte生成16个32的数据用于计算

        
        decodeWords(x, base, 64);  // 解码原文到x[]中
        
        // 这里由于应该是变量覆盖变量，直接a,b,c,d函数就行了
        a = roundF(a, b, c, d, x[0], 7, 0xd76aa478L);
        d = roundF(d, a, b, c, x[1], 12, 0xe8c7b756L);
        c = roundF(c, d, a, b, x[2], 17, 0x242070dbL);
        b = roundF(b, c, d, a, x[3], 22, 0xc1bdceeeL);
        a = roundF(a, b, c, d, x[4], 7, 0xf57c0fafL);
        d = roundF(d, a, b, c, x[5], 12, 0x4787c62aL);
        c = roundF(c, d, a, b, x[6], 17, 0xa8304613L);
        b = roundF(b, c, d, a, x[7], 22, 0xfd469501L);
        a = roundF(a, b, c, d, x[8], 7, 0x698098d8L);
        d = roundF(d, a, b, c, x[9], 12, 0x8b44f7afL);
        c = roundF(c, d, a, b, x[10],17, 0xffff5bb1L);
        b = roundF(b, c, d, a, x[11],22, 0x895cd7beL);
        a = roundF(a, b, c, d, x[12],7, 0x6b901122L);
        d = roundF(d, a, b, c, x[13],12, 0xfd987193L);
        c = roundF(c, d, a, b, x[14],17, 0xa679438eL);
        b = roundF(b, c, d, a, x[15],22, 0x49b40821L);
        
        a = roundG(a, b, c, d, x[1], 5, 0xf61e2562L); 
        d = roundG(d, a, b, c, x[6], 9, 0xc040b340L); 
        c = roundG(c, d, a, b, x[11],14, 0x265e5a51L); 
        b = roundG(b, c, d, a, x[0], 20, 0xe9b6c7aaL); 
        a = roundG(a, b, c, d, x[5], 5, 0xd62f105dL); 
        d = roundG(d, a, b, c, x[10],9, 0x02441453L); 
        c = roundG(c, d, a, b, x[15],14, 0xd8a1e681L); 
        b = roundG(b, c, d, a, x[4], 20, 0xe7d3fbc8L); 
        a = roundG(a, b, c, d, x[9], 5, 0x21e1cde6L); 
        d = roundG(d, a, b, c, x[14],9, 0xc33707d6L); 
        c = roundG(c, d, a, b, x[3], 14, 0xf4d50d87L); 
        b = roundG(b, c, d, a, x[8], 20, 0x455a14edL); 
        a = roundG(a, b, c, d, x[13],5, 0xa9e3e905L); 
        d = roundG(d, a, b, c, x[2], 9, 0xfcefa3f8L); 
        c = roundG(c, d, a, b, x[7], 14, 0x676f02d9L); 
        b = roundG(b, c, d, a, x[12],20, 0x8d2a4c8aL); 

        a = roundH(a, b, c, d, x[5], 4, 0xfffa3942L); 
        d = roundH(d, a, b, c, x[8], 11, 0x8771f681L); 
        c = roundH(c, d, a, b, x[11],16, 0x6d9d6122L); 
        b = roundH(b, c, d, a, x[14],23, 0xfde5380cL); 
        a = roundH(a, b, c, d, x[1], 4, 0xa4beea44L); 
        d = roundH(d, a, b, c, x[4], 11, 0x4bdecfa9L); 
        c = roundH(c, d, a, b, x[7], 16, 0xf6bb4b60L); 
        b = roundH(b, c, d, a, x[10],23, 0xbebfbc70L); 
        a = roundH(a, b, c, d, x[13],4, 0x289b7ec6L); 
        d = roundH(d, a, b, c, x[0], 11, 0xeaa127faL); 
        c = roundH(c, d, a, b, x[3], 16, 0xd4ef3085L); 
        b = roundH(b, c, d, a, x[6], 23, 0x04881d05L); 
        a = roundH(a, b, c, d, x[9], 4, 0xd9d4d039L); 
        d = roundH(d, a, b, c, x[12],11, 0xe6db99e5L); 
        c = roundH(c, d, a, b, x[15],16, 0x1fa27cf8L); 
        b = roundH(b, c, d, a, x[2], 23, 0xc4ac5665L); 

        a = roundI(a, b, c, d, x[0], 6, 0xf4292244L); 
        d = roundI(d, a, b, c, x[7], 10, 0x432aff97L); 
        c = roundI(c, d, a, b, x[14],15, 0xab9423a7L); 
        b = roundI(b, c, d, a, x[5], 21, 0xfc93a039L); 
        a = roundI(a, b, c, d, x[12],6, 0x655b59c3L); 
        d = roundI(d, a, b, c, x[3], 10, 0x8f0ccc92L); 
        c = roundI(c, d, a, b, x[10],15, 0xffeff47dL); 
        b = roundI(b, c, d, a, x[1], 21, 0x85845dd1L); 
        a = roundI(a, b, c, d, x[8], 6, 0x6fa87e4fL); 
        d = roundI(d, a, b, c, x[15],10, 0xfe2ce6e0L); 
        c = roundI(c, d, a, b, x[6], 15, 0xa3014314L); 
        b = roundI(b, c, d, a, x[13],21, 0x4e0811a1L); 
        a = roundI(a, b, c, d, x[4], 6, 0xf7537e82L); 
        d = roundI(d, a, b, c, x[11],10, 0xbd3af235L); 
        c = roundI(c, d, a, b, x[2], 15, 0x2ad7d2bbL); 
        b = roundI(b, c, d, a, x[9], 21, 0xeb86d391L); 

        
        // Adds this block's result to the chaining state, so each block's effect carries into
        // every later one.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // 将_in中的进行处理后放入_out后面
    private void encodeLongs(byte[] _out, long[] _in, int len) {
        int i, j;

        // Writes each word's low 32 bits in little-endian order; 0x12345678 becomes 78 56 34 12.
        for (i = 0, j = 0; j < len; ++i, j += 4) {
            
          _out[j] = (byte) (_in[i] & 0xFF);  // 掩码 2^8
          _out[j + 1] = (byte) ((_in[i] >>> 8) & 0xFF);
          _out[j + 2] = (byte) ((_in[i] >>> 16) & 0xFF);
          _out[j + 3] = (byte) ((_in[i] >>> 24) & 0xFF);
        }
    }
    
    // 四个四个的处理数据
    private void decodeWords(long[] _out, byte[] _in, int len){
        int i, j;
        
        for(i=0, j=0; j<len; ++i, j+=4){
           // Builds each word from four bytes, least significant first; the bytes 01 02 03 04 give
           // 0x04030201.
           _out[i] = (toUnsigned(_in[j])) | ((toUnsigned(_in[j+1])) << 8) | 
             ((toUnsigned(_in[j+2])) << 16) | ((toUnsigned(_in[j+3])) << 24);
        }
    }    
    
    public static long toUnsigned(byte _b){
        // Maps a negative byte to 0..255 (so -1 gives 255), keeping sign bits out of the shifted
        // ORs in decodeWords.
        return (_b >= 0)?_b:_b&0xff;
    }
    
    public static String byteToHex(byte b) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
                'A', 'B', 'C', 'D', 'E', 'F' };
        // On a negative byte, >>> acts on the sign-extended int, so each nibble must be masked: -1
        // gives "FF", and 10 gives "0A".
        char[] array = { hexDigits[(b >>> 4) & 0x0f], hexDigits[b & 0x0f] };
        return new String(array);
    }
    
    // 计算字符串的MD5
    public static String md5(String _src){
        // A new instance per call means earlier calls leave no state behind.
        return new Md5Hasher().hash(_src);
    }
}
