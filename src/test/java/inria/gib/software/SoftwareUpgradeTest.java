package inria.gib.software;

import static org.junit.Assert.*;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.midp.MidpEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * A newer version announced in the index raises event 5 once all its
 * files are received (run inside scripts/netns).
 */
public class SoftwareUpgradeTest implements ChannelEventHandler {

    Vector events = new Vector();

    public void processResource(Channel c, Object r, MidpEntity s) {}
    public void showBusyStatus(Channel c, int status) {}
    public void showStatus(Channel c, String msg) {}
    public void processChannelEvent(Channel c, int event) {
        events.addElement(Integer.valueOf(event));
    }

    @Test(timeout = 30000)
    public void newVersion() throws Exception {
        File dir = Files.createTempDirectory("sw").toFile();
        String top = dir.getPath() + File.separator;
        SoftwareUpgradeChannelClient cli = new SoftwareUpgradeChannelClient();
        cli.setAddress("224.3.4.221");
        cli.setPort(24818);
        cli.setScope(1);
        cli.setTopCachePath(top + "cli/");
        cli.setEventHandler(this);
        cli.setLocalVersion(249);
        cli.subscribe();
        cli.join();

        SoftwareUpgradeChannelServer srv = new SoftwareUpgradeChannelServer();
        srv.initialize(cli);
        srv.setBandwidth(1000);
        srv.setTopCachePath(top + "srv/");
        srv.join();
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            File f = new File(dir, "f" + i);
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[2000]);
            out.close();
            urls[i] = "file:" + f.getPath();
            srv.fetch(urls[i]);
            srv.publish(urls[i]);
        }
        try {
            for (int i = 0; i < 100 && !cli.isCached(urls[1]); i++)
                Thread.sleep(100);
            assertEquals(0, events.size());
            srv.setCurrentVersion(300);
            for (int i = 0; i < 100 && events.size() == 0; i++)
                Thread.sleep(100);
            assertEquals(1, events.size());
            assertEquals(5, ((Integer) events.elementAt(0)).intValue());
            assertEquals(300, cli.getCurrentVersion());
            assertEquals(2, cli.getPackage().length);
            assertNotNull(cli.getFrame(cli.getPackage()[1]));
        } finally {
            cli.leave();
            srv.leave();
        }
    }
}
