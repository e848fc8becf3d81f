package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * The program's RSA key pair: clients encrypt secrets (such as the backup password) with the
 * public key, &lt;root&gt;conf/rsa_public.pem, and the program decrypts them. The pair is made at
 * start-up when missing; the private key stays in &lt;root&gt;conf/rsa_private.key.
 */
public class SecurityUtil {

    private static SecurityUtil securityUtil = null;
    private PrivateKey privateKey;

    private SecurityUtil() {
        try {
            getPrivateKey();
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(SecurityUtil.class.getName()).log(java.util.logging.Level.WARNING, "Cannot make the RSA key pair", e);
        }
    }

    public static synchronized SecurityUtil getInstance() {
        if (securityUtil == null) {
            securityUtil = new SecurityUtil();
        }
        return securityUtil;
    }

    /**
     * Decrypts base64 text encrypted with the public key (RSA-OAEP with SHA-256, as a browser's Web
     * Crypto encrypts); blank text stays blank.
     */
    public String decryptDataWithRSA(String data) throws Exception {
        if (data == null || data.trim().isEmpty()) {
            return "";
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data.trim())), StandardCharsets.UTF_8);
    }

    /**
     * The text without the characters that would end a host name inside a URL (/ ? # @ : \ and
     * white space).
     */
    public String removeURLCharacters(String text) {
        return text == null ? null : text.replaceAll("[/?#@:\\\\\\s]", "");
    }

    private synchronized PrivateKey getPrivateKey() throws Exception {
        if (privateKey == null) {
            File conf = new File(SDDataManager.getInstance().getRootDir(), "conf");
            File privateFile = new File(conf, "rsa_private.key");
            if (!privateFile.exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                conf.mkdirs();
                Files.writeString(new File(conf, "rsa_public.pem").toPath(), "-----BEGIN PUBLIC KEY-----\n"
                        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pair.getPublic().getEncoded())
                        + "\n-----END PUBLIC KEY-----\n");
                Files.writeString(privateFile.toPath(), Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            }
            byte[] encoded = Base64.getDecoder().decode(Files.readString(privateFile.toPath()).trim());
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        }
        return privateKey;
    }

    /**
     * The name without the characters that could lead out of a folder ("..", "/", "\\").
     */
    public String removeDirectoryTraversalChars(String name) {
        return name == null ? null : name.replace("/", "").replace("\\", "").replace("..", "");
    }

    private Map<String, List<String>> extnVsMimeTypes;

    /** File extension (lower case, no dot) to the MIME types known for it (Apache Tika's registry). */
    public synchronized Map<String, List<String>> getExtnVsMimeTypeList() throws Exception {
        if (extnVsMimeTypes == null) {
            Map<String, List<String>> map = new HashMap<String, List<String>>();
            MimeTypes types = MimeTypes.getDefaultMimeTypes();
            for (MediaType type : types.getMediaTypeRegistry().getTypes()) {
                for (String extension : types.forName(type.toString()).getExtensions()) {
                    map.computeIfAbsent(extension.substring(1).toLowerCase(), k -> new ArrayList<String>()).add(type.toString());
                }
            }
            extnVsMimeTypes = map;
        }
        return extnVsMimeTypes;
    }
}
