// Stand-in for Vosk's Model (com.alphacephei:vosk-android is not served here): it only opens the
// model folder. No speech model is loaded; SpeechService stands in for the decoder.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {

    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model");
    }

    @Override
    public void close() {}
}
