/*
 * Groups RSA, SHA-1 and AES helpers. One path checks blocks of a file signature: loadPublicKey
 * builds an RSA key from the two embedded constants plus a cipher used to size blocks,
 * setFileSignature stores the signature bytes, and verify checks one block at an offset with
 * SHA1withRSA. Both loadPublicKey and setFileSignature must run before the block helpers or
 * verify. The other path parses PEM keys to encrypt a password with a nonce or to decrypt an RSA
 * envelope, and decryptAESTicket decrypts AES-CBC data. Below API 24, the Bouncy Castle provider
 * is requested by name.
 */
package com.bellano.bimx.hm;

import android.os.Build;
import android.util.Base64;

import com.bellano.bimx.utils.XLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SignatureHelper {
    public static final String TAG = "SignatureHelper";

    private static final String DER_EXPO_VALUE = "112530947747253932039290125663824510024258706885894662241641712571176159286930762013873220240212025486276511348612463198321889049347588761560403897205959863285902945393963971384204744776997268246679736768688334890129307068473995742067237809984733560998427437100655935857778063594847883237588680193037872274647";
    private static final String DER_MOD_VALUE = "65537";

    /**
     * Holds the concatenated signature blocks set by setFileSignature; getBlockByOffset copies
     * slices out of it.
     */
    private static byte[] mFileSignature;
    private static PublicKey mKey;
    private static Cipher cipher;
    /**
     * Created on the first sha1 call and reused for every later call.
     */
    private static MessageDigest digest;

    /**
     * Reads the whole file into a buffer sized by its length and decodes it as an X.509-encoded
     * public key for the given algorithm name. readFully throws EOFException if the file holds
     * fewer bytes than reported.
     */
    public static PublicKey get(String filename, String algo) throws Exception {
        File f = new File(filename);
        FileInputStream fis = new FileInputStream(f);
        DataInputStream dis = new DataInputStream(fis);
        byte[] keyBytes = new byte[(int)f.length()];
        dis.readFully(keyBytes);
        dis.close();

        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance(algo);
        return kf.generatePublic(spec);
    }

    /**
     * RSAPublicKeySpec takes the modulus first, so the long constant becomes the modulus and 65537
     * the public exponent. The same key is built on every call.
     */
    static PublicKey readPublicKey(byte[] data) throws Exception {
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(DER_EXPO_VALUE), new BigInteger(DER_MOD_VALUE));
        KeyFactory factory = KeyFactory.getInstance("RSA");

        PublicKey pubKey = factory.generatePublic(keySpec);
        return pubKey;
    }

    public static void setFileSignature(byte[] signature) {
        mFileSignature = signature;
    }

    /**
     * Returns true once the key and an encrypt-mode cipher are ready. Any exception is printed and
     * yields false; if the key was built before the failure, mKey stays set.
     */
    public static boolean loadPublicKey(byte[] data) {
        try {
            mKey = readPublicKey(data);

            if (mKey == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                SignatureHelper.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            } else {
                SignatureHelper.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }
            cipher.init(Cipher.ENCRYPT_MODE, mKey);
            return cipher != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both size getters need a prior successful loadPublicKey, because cipher is null until then.
     */
    public static int getBlockSize() {
        return cipher.getBlockSize();
    }

    /**
     * For RSA this is the length of one output block, which is the modulus length in bytes;
     * getBlockByOffset uses it as the signature block length.
     */
    public static int getOutputSize() {
        return cipher.getOutputSize(cipher.getBlockSize());
    }

    /**
     * Copies getOutputSize() bytes starting at offset. With a 128-byte output size, offset 128
     * yields bytes 128 to 255. The stored signature must hold at least offset plus that many
     * bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static byte[] getBlockByOffset(int offset) {
        byte[] block = new byte[getOutputSize()];
        int i = 0;
        for (int j = offset; j < offset+getOutputSize(); j++) {
            block[i++] = mFileSignature[j];
        }
        return block;
    }

    /**
     * pos is a byte offset into the stored signature, not a block index. Content is hashed with
     * SHA-1 and checked against that block using mKey, and any of the caught exceptions returns
     * false.
     */
    public static boolean verify(byte[] content, int pos) {
        byte[] signature = getBlockByOffset(pos);

        try {
            Signature sg;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                sg = Signature.getInstance("SHA1withRSA", "BC");
            } else {
                sg = Signature.getInstance("SHA1withRSA");
            }
            sg.initVerify(mKey);
            sg.update(content);
            return sg.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null for null input or when SHA-1 is unavailable.
     */
    public static byte[] sha1(byte[] input) {
        if (input == null) {
            return null;
        }
        try {
            if (digest == null) {
                digest = MessageDigest.getInstance("SHA1");
                digest.reset();
            }
            digest.update(input);
            // digest() resets the shared instance, so each call hashes only its own input.
            byte[] result = digest.digest();
            return result;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Collects the base64 lines between a line starting with -----BEGIN and the next line starting
     * with -----END, decodes them, and builds either a PKCS#8 RSA private key or an X.509 RSA
     * public key. Returns null if no END line is found or on any Throwable. Callers cast the
     * result to the type that matches keyIsPrivated.
     */
    private static Object getKeyFromX509PEM(final String _pemString, boolean keyIsPrivated)
    {
        final String methodName = "SignatureHelper::getPublicKeyFromX509PEM ()";
        ByteArrayInputStream publicKeyStream = null;

        try
        {
            publicKeyStream = new ByteArrayInputStream(_pemString.getBytes( "UTF-8" ));
            BufferedReader base64BufferedReader = new BufferedReader( new InputStreamReader(publicKeyStream) );

            StringBuffer keyBufferString = new StringBuffer();

            boolean parsing = false;
            String line;

            while ((line = base64BufferedReader.readLine()) != null) {
                if (line.indexOf( "-----BEGIN" ) == 0 ) {
                    parsing = true;
                } else if ( line.indexOf( "-----END" ) == 0 ) {
                    break;
                } else if ( parsing ) {
                    keyBufferString.append( line.trim() );
                }
            }

            // line is null only when reading ran out before an END marker.
            if (line == null) {
                XLog.e( TAG, "%s - Invalid public key PEM format!", methodName);
                return null;
            }

            final byte[] keyBytes = Base64.decode( keyBufferString.toString().getBytes( "utf-8"),
                                                   Base64.NO_WRAP);

            if (keyIsPrivated)
            {
                PKCS8EncodedKeySpec x509 = new PKCS8EncodedKeySpec(keyBytes);
                KeyFactory factory;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                {
                    factory = KeyFactory.getInstance("RSA", "BC");
                }
                else
                {
                    factory = KeyFactory.getInstance("RSA");
                }
                return factory.generatePrivate(x509);
            }
            else
            {
                X509EncodedKeySpec x509 = new X509EncodedKeySpec(keyBytes);

                KeyFactory factory = KeyFactory.getInstance("RSA");

                return factory.generatePublic(x509);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            XLog.e(TAG, "%s - Exception: %s", methodName, e.getMessage());
        }
        finally
        {
            if (publicKeyStream != null)
            {
                try
                {
                    publicKeyStream.close();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    XLog.e(TAG, "%s - Cannot close input stream! Exception: %s", methodName, e.getMessage());
                }
            }
        }
        return null;
    }

    private static byte[] encryptRSA( byte[] _plainContent, PublicKey _publicKey )
    {
        final String methodName = "SignatureHelper::encryptRSA ()";

        try
        {
            Cipher cipher;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            }
            else
            {
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            }
            cipher.init(Cipher.ENCRYPT_MODE, _publicKey);
            return cipher.doFinal(_plainContent);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            XLog.e(TAG, "%s - Exception: %s", methodName, e.getMessage());
        }
        return null;
    }

    /**
     * Returns base64 of the RSA encryption of the password's UTF-8 bytes followed by an
     * 8-character nonce. Returns an empty string when either input is null or empty, when the key
     * cannot be parsed, or when encryption fails.
     */
    public static String encryptRSAPassword( String _password, String _publicKey )
    {
        final String methodName = "SignatureHelper::encryptRSAPassword ()";

        if (_password == null || _password.isEmpty())
        {
            return new String();
        }

        if (_publicKey == null || _publicKey.isEmpty())
        {
            return new String();
        }

        try
        {
            PublicKey key = (PublicKey)getKeyFromX509PEM(_publicKey, false);

            if (key == null)
            {
                return new String();
            }

            // Six random bytes encode to exactly 8 base64 characters with no padding: 48 bits at 6
            // bits per character.
            byte[] nonceBytes = new byte[6];

            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(nonceBytes);

            String nonce = Base64.encodeToString( nonceBytes, Base64.NO_WRAP);

            if (nonce.length() != 8)
            {
                return new String();
            }

            byte[] passwordBytes = _password.getBytes( "UTF-8");
            byte[] encryptedPasswordBytes;
            byte[] toEncryptBytes;
            byte[] nonceStringBytes = nonce.getBytes( "UTF-8" );

            ByteArrayOutputStream toEncryptStream = new ByteArrayOutputStream();
            toEncryptStream.write(passwordBytes, 0, passwordBytes.length);
            // The nonce goes after the password, so for password "abc" the plaintext is 3 + 8 = 11
            // bytes. It must fit in one PKCS#1 block, whose limit is the modulus length minus 11
            // bytes.
            toEncryptStream.write(nonceStringBytes, 0, nonceStringBytes.length);
            toEncryptStream.flush();
            toEncryptBytes = toEncryptStream.toByteArray();

            encryptedPasswordBytes = encryptRSA(toEncryptBytes, key);

            if (encryptedPasswordBytes != null)
            {
                if (encryptedPasswordBytes.length > 0)
                {
                    return Base64.encodeToString(encryptedPasswordBytes, Base64.NO_WRAP);
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            XLog.e(TAG, "%s - Exception: %s", methodName, e.getMessage());
            return new String();
        }
        return new String();
    }

    /**
     * Uses OAEP with SHA-1, unlike the PKCS#1 padding this class uses for encryption, and returns
     * null on any failure.
     */
    private static byte[] decryptRSA( byte[] _encryptedContent, PrivateKey _privateKey )
    {
        final String methodName = "SignatureHelper::decryptRSA ()";

        try
        {
            Cipher cipher;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding", "BC");
            }
            else
            {
                cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            }
            cipher.init(Cipher.DECRYPT_MODE, _privateKey);
            return cipher.doFinal(_encryptedContent);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            XLog.e(TAG, "%s - Exception: %s", methodName, e.getMessage());
        }
        return null;
    }

    /**
     * Returns an empty array when the PEM key cannot be parsed, but returns null when decryption
     * itself fails, because decryptRSA's null is passed straight through.
     */
    public static byte[] decryptRSAEnvelope( byte[] _encryptedContent, String _privateKey )
    {
        final String methodName = "SignatureHelper::decryptRSAEnvelope ()";

        try
        {
            PrivateKey key = (PrivateKey)getKeyFromX509PEM(_privateKey, true);

            if (key == null)
            {
                return new byte[0];
            }

            return decryptRSA(_encryptedContent, key);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            XLog.e(TAG, "%s - Exception: %s", methodName, e.getMessage());
        }
        return new byte[0];
    }

    /**
     * Decrypts AES in CBC mode with PKCS#7 padding through Bouncy Castle's low-level API. The key
     * length selects AES-128, 192 or 256, and ivBytes must be one 16-byte block. Any failure,
     * including bad padding, yields an empty array.
     */
    public static byte[] decryptAESTicket( byte[] keyBytes, byte[] ivBytes, byte[] cipherText )
    {
        final String methodName = "SignatureHelper::decryptAESTicket ()";

        try
        {
// setup AES cipher in CBC mode with PKCS7 padding
            BlockCipher aes = new AESFastEngine();
            CBCBlockCipher cbcAES = new CBCBlockCipher(aes);
            PaddedBufferedBlockCipher aesCipher = new PaddedBufferedBlockCipher(cbcAES, new PKCS7Padding());
            KeyParameter oldKeyParam = new KeyParameter(keyBytes);
            ParametersWithIV keyParam = new ParametersWithIV(oldKeyParam, ivBytes);
            aesCipher.init(false, keyParam);

// create a temporary buffer to decode into (it'll include padding)
            byte[] buf = new byte[aesCipher.getOutputSize(cipherText.length)];
            int bytesWritten = aesCipher.processBytes(cipherText, 0, cipherText.length, buf, 0);
            // doFinal writes the last block and strips its padding, so bytesWritten ends as the
            // plaintext length. For example, 32 bytes of ciphertext holding 16 plaintext bytes and
            // a full pad block give 16.
            bytesWritten += aesCipher.doFinal(buf, bytesWritten);

// remove padding
            byte[] out = new byte[bytesWritten];
            System.arraycopy(buf, 0, out, 0, bytesWritten);
            return out;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            XLog.e(TAG, "%s - Exception: %s", methodName, e.getMessage());

        }
        return new byte[0];
    }
}
