package com.belmeza.modules.standard;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.WriteApiBlocking;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Sends every output of every ABaseSensor to InfluxDB as points measured under the sensor's id,
 * with a background thread writing them in batches.
 */
public class InfluxModule extends com.belmeza.heron.v5.Module {

    @Parameter
    public String url;

    @Parameter
    public String token;

    @Parameter
    public String bucket;

    @Parameter
    public String org;

    private InfluxDBClient client;

    private WriteApiBlocking writeApi;

    private Thread writer;

    private volatile boolean stopped;

    private final List<Point> points = new ArrayList<>();

    private List<Listener> measListeners = new ArrayList<>();

    /**
     * Turns each signal value into a point with one field, stamped with wall-clock time in ms. A
     * null value is ignored.
     */
    private class Listener implements Consumer<Object> {

        private String measurement;

        private String field;

        public Listener(String measurement, String field) {
            this.measurement = measurement;
            this.field = field;
        }

        @Override
        public void accept(Object t) {
            if (t == null) {
                return;
            }

            if (t instanceof Boolean) {
                // Booleans are stored as 1 or 0 so they can be plotted next to numeric series.
                Point p = Point.measurement(measurement).addField(field, ((Boolean) t) ? 1L : 0L).time(System.currentTimeMillis(), WritePrecision.MS);
                // The list is shared with the writer thread, so every add holds its lock.
                synchronized (points) {
                    points.add(p);
                }
            } else if (t instanceof Number) {
                Point p = Point.measurement(measurement).addField(field, ((Number) t).doubleValue()).time(System.currentTimeMillis(), WritePrecision.MS);
                synchronized (points) {
                    points.add(p);
                }
            } else if (t instanceof String) {
                Point p = Point.measurement(measurement).addField(field, ((String) t)).time(System.currentTimeMillis(), WritePrecision.MS);
                synchronized (points) {
                    points.add(p);
                }
            } else {
                // Any other type is written using its toString form.
                Point p = Point.measurement(measurement).addField(field, t.toString()).time(System.currentTimeMillis(), WritePrecision.MS);
                synchronized (points) {
                    points.add(p);
                }
            }

        }
    }

    @Override
    protected void init() {
        // Setup runs as a scheduled step, so all modules already exist when the listeners are
        // attached.
        schedule.startSerial();
        schedule.callFunction(this::scheduledInit);
        schedule.end();
    }

    private void scheduledInit() {
        try {
            client = InfluxDBClientFactory.create(url, token.toCharArray(), org, bucket);
            writeApi = client.getWriteApiBlocking();

            // register a listener on every output of every sensor module
            List<ABaseSensor> sensors
                    = model.getModules().stream().filter(m -> m instanceof ABaseSensor)
                            .map(m -> (ABaseSensor) m)
                            .collect(Collectors.toList());

            for (ABaseSensor s : sensors) {
                int i = 0;
                for (OutputSignal os : s.getOutput()) {
                    // One listener per output, and all of them write under the sensor id: the
                    // first output in the field "value", the next ones in "value1", "value2"...
                    Listener l = new Listener(s.getId(), i == 0 ? "value" : "value" + i);
                    i++;
                    measListeners.add(l);
                    os.addListener(l);
                }
            }

            // The writer runs on its own thread so blocking writes do not stall the simulation.
            writer = new Thread(this::run);
            writer.start();
        } catch (Throwable ex) {
            // Connection or setup errors are only logged; if this happens no listeners are
            // attached and no writer is started.
            log.severe("Failed to connect to Influx");
            log.severe(ex.getLocalizedMessage());
            
        }
    }

    /**
     * Writer loop that repeats until interrupted or stopped at destroy. A failed write is logged
     * and its points are dropped; writing goes on with the next batch.
     */
    private void run() {
        // periodically writes the collected points
        try {
            ArrayList<Point> localPoints = new ArrayList<>();
            while (!stopped) {
                // Points are copied out while the lock is held, and the blocking write happens
                // after release so listeners are not held up.
                synchronized (points) {
                    localPoints.addAll(points);
                    points.clear();
                }
                try {
                    writeApi.writePoints(localPoints);
                } catch (RuntimeException ex) {
                    log.log(Level.SEVERE, "Failed to write to Influx", ex);
                }
                localPoints.clear();
                // Waits about 100 ms between batches.
                Thread.sleep(100);
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(InfluxModule.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stops the writer after its current batch, writes the points collected since, and closes the
     * connection.
     */
    @Override
    protected void destroy() {
        if (writer != null) {
            stopped = true;
            try {
                writer.join();
                writeApi.writePoints(points);
            } catch (InterruptedException | RuntimeException ex) {
                log.log(Level.SEVERE, "Failed to write to Influx", ex);
            }
            client.close();
        }
        super.destroy();
    }

}
