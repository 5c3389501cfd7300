/*
 * Module that serves simulation signals to a Modbus master. init loads a signal map from the
 * model's file resources, creates a server on port with timeout, and lets a configurator bind map
 * entries to input and output signals resolved from module.field addresses before the server
 * starts. keepAlive adds a self-repeating wait on the schedule, and destroy stops the server.
 * findField is public and static so ModbusChartProvider can resolve the same addresses.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.AbstractSignal;
import com.belmeza.heron.v5.InputSignal;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.heron.v5.xml.signals.SignalsMap;
import com.belmeza.modbus.MBServer;
import com.belmeza.modbus.ServerConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModbusProxyModule extends com.belmeza.heron.v5.Module {

    @Parameter
    public String signalMapFile;

    @Parameter
    public boolean keepAlive;

    @Parameter
    public int port = 502;

    @Parameter
    public int timeout = 3000;

    SignalsMap map;

    private MBServer server;

    @Override
    protected void init() {

        File f = model.getResourceManager().getFileResource(signalMapFile);

        // A missing map file leaves the module idle with no server and no log.
        if (f.exists()) {

            try (FileInputStream in = new FileInputStream(f)) {
                
                map = SignalsMap.load(in);

                server = new MBServer(port, timeout);
                // Server work is handed to the model timeline's executeLater.
                server.setExecutor(model.getTimeline()::executeLater);
                
                ServerConfigurator cfg = new ServerConfigurator();
                // Master writes resolve to input signals and reads for the master to output
                // signals, both by module.field address.
                cfg.setMasterToSimSupplier(this::findIn);
                cfg.setSimToMasterSupplier(this::findOut);

                cfg.configure(server, map);

                server.start();

                if (keepAlive) {
                    keep();
                }

            } catch (Exception ex) {
                 Logger.getLogger(ModbusProxyModule.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    /**
     * Re-schedules itself after each wait of 10000, forming an endless chain on the schedule.
     */
    private void keep() {
        schedule.startSerial();
        schedule.waitTime(10000L);
        schedule.callFunction(this::keep);
        schedule.end();
    }

    private OutputSignal findOut(String endpoint) {

        return findField(OutputSignal.class, endpoint, this.model);
    }

    private InputSignal findIn(String endpoint) {
        return findField(InputSignal.class, endpoint, this.model);
    }

    public static <T extends AbstractSignal> T findField(Class<T> clz, String endpoint, Model model) {

        Logger log = Logger.getLogger(ModbusProxyModule.class.getCanonicalName());

        // Splits on literal dots: conv1.speed gives module conv1 and field speed; any parts after
        // the second are ignored.
        String[] e = endpoint.split("\\.");
        if (e.length > 1) {

            AbstractModule m = model.getModule(e[0]);
            // An unknown module falls through to return null with no log.
            if (m != null) {

                try {
                    // getField finds public fields only, inherited ones included.
                    Field f = m.getClass().getField(e[1]);
                    if (clz.isAssignableFrom(f.getType())) {

                        // The field's value may itself be null even when its type fits.
                        return clz.cast(f.get(m));
                    } else {
                        log.log(Level.SEVERE, "Field {0} in module {1} is not a OutputSignal", new Object[]{e[1], m.getId()});
                        return null;
                    }
                } catch (NoSuchFieldException | SecurityException ex) {
                    log.log(Level.SEVERE, "Cannot find output signal {0} in module {1}", new Object[]{e[1], m.getId()});
                    return null;
                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    log.log(Level.SEVERE, "Output signal {0} in module {1} is not accessible", new Object[]{e[1], m.getId()});
                    return null;
                }

            }
        } else {
            log.log(Level.SEVERE, "Invalid output endpoint address: {0}", endpoint);
        }
        return null;

    }

    /**
     * Standalone demo printing how java.net.URI splits a sample address; nothing in this class
     * calls it.
     */
    public static void main(String[] args) throws URISyntaxException {

        URI uri = new URI("modbus://coil:78");

        System.out.println("s " + uri.getScheme());

        System.out.println("ssp " + uri.getSchemeSpecificPart());

        System.out.println("h " + uri.getHost());

        System.out.println("p " + uri.getPort());
    }

    @Override
    protected void destroy() {
        // server is null when the map file was missing or init failed before creating it.
        if (server != null) {
            server.stop();
        }
        super.destroy();
    }

}
