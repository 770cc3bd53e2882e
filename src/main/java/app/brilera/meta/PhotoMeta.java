package app.brilera.meta;

import app.gallery.StringPair;

import java.io.Serializable;

/**
 * Groups photo metadata types.
 */
public interface PhotoMeta {

    interface PhotoMarker {

    }

    /**
     * The extra userName and token fields are not set by the constructor.
     */
    class KeyValueEntry extends StringPair implements Serializable {

        public String userName, token;

        public KeyValueEntry(String key, String value) {
            super(key, value);
        }

    }

}
