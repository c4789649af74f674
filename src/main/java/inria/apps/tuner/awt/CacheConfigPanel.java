package inria.apps.tuner.awt;

import inria.apps.tuner.TunerConfig;
import inria.awt.AttributeEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Properties;

/**
 * Memory and disk cache sizes, edited in KB and kept in bytes in the config and in the system
 * properties that the config file saves at exit.
 */
public class CacheConfigPanel extends Panel {
    GUI parent;
    AttributeEditor memCacheSize;
    AttributeEditor diskCacheSize;
    Panel dummy;

    public CacheConfigPanel(GUI parent) {
	this.parent = parent;
	GridBagLayout g = new GridBagLayout();
	setLayout(g);
	GridBagConstraints c = new GridBagConstraints();
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	c.insets = new Insets(6, 0, 0, 0);
	memCacheSize = new AttributeEditor("Memory Cache (KB):", "", 120);
	g.setConstraints(memCacheSize, c);
	add(memCacheSize);
	diskCacheSize = new AttributeEditor("Disk Cache (KB):", "", 120);
	g.setConstraints(diskCacheSize, c);
	add(diskCacheSize);
	dummy = new Panel();
	c.weighty = 1.0;
	g.setConstraints(dummy, c);
	add(dummy);
	update();
    }

    public void update() {
	TunerConfig config = parent.mainObj.getConfig();
	memCacheSize.setValue(Integer.toString(config.memCacheSize/1000));
	diskCacheSize.setValue(Integer.toString(config.diskCacheSize/1000));
    }

    /**
     * A value that is not an integer leaves the config unchanged and returns false.
     */
    public boolean ok() {
	int mem, disk;
	try {
	    mem = Integer.parseInt(memCacheSize.getValue()) * 1000;
	    disk = Integer.parseInt(diskCacheSize.getValue()) * 1000;
	} catch (NumberFormatException e) {
	    parent.showStatus("bad number - not an integer");
	    return false;
	}
	TunerConfig config = parent.mainObj.getConfig();
	config.memCacheSize = mem;
	config.diskCacheSize = disk;
	Properties p = System.getProperties();
	p.put("memCacheSize", Integer.toString(mem));
	p.put("diskCacheSize", Integer.toString(disk));
	return true;
    }
}
