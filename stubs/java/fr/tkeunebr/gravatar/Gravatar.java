/*
 * Stand-in for the Gravatar URL builder library (not served): builds the avatar address of an
 * e-mail address (trimmed, lower-cased, MD5 in hex), with the size and the 404 default the
 * callers ask for. It fetches nothing; Picasso loads the address.
 */
package fr.tkeunebr.gravatar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Gravatar {

    private String email = "";

    private int size = -1;

    private boolean force404;

    public static Gravatar init() {
        return new Gravatar();
    }

    public Gravatar with(String email) {
        this.email = email == null ? "" : email;
        return this;
    }

    public Gravatar force404() {
        force404 = true;
        return this;
    }

    public Gravatar size(int size) {
        this.size = size;
        return this;
    }

    public String build() {
        StringBuilder url = new StringBuilder("https://www.gravatar.com/avatar/").append(md5(email.trim().toLowerCase()));
        String separator = "?";
        if (size > 0) {
            url.append(separator).append("s=").append(size);
            separator = "&";
        }
        if (force404) {
            url.append(separator).append("d=404");
        }
        return url.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
