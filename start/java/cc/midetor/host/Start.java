// The start: runs the app in its host here, Robolectric, and plays the page from a file of calls,
// one JSON object a line ({pluginId, methodName, options}; addListener calls included). It prints
// each call and every reply and event that the bridge sends back. Run it with the README's command.
package cc.midetor.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Page page = Page.open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            JSONObject c = new JSONObject(line);
            System.out.println("> " + c);
            String id = page.post(c.getString("pluginId"), c.getString("methodName"), c.optJSONObject("options"));
            JSONObject reply = page.await(id, 2000);
            if (reply != null) System.out.println("< " + reply);
            for (JSONObject r : page.take()) System.out.println("< " + r);
        }
    }
}
