/*
 * Module that connects to an MQTT broker at init and then calls check on the schedule every
 * refreshInterval; subclasses override check and call sendValue to publish. sendValue wraps a
 * value and the model clock in a short text payload published on topic at the configured QoS.
 * Incoming messages and delivery notices are ignored, and a lost connection is only logged.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.Parameter;

import java.util.logging.Level;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQTTSensor extends com.belmeza.heron.v5.Module implements MqttCallback {
    
    @Parameter
    public String topic;
    
    @Parameter
    public int qos = 0;
    
    @Parameter
    public String broker = "tcp://127.0.0.1:1883";
    
    @Parameter
    public long refreshInterval = 1000;
    
    private MemoryPersistence persistence = new MemoryPersistence();
    private MqttClient client;

    @Override
    protected void init() {

        try {
            // The module id serves as the MQTT client id, with client state kept in memory only.
            client = new MqttClient(broker, id, persistence);
            MqttConnectOptions connOpts = new MqttConnectOptions();
            connOpts.setCleanSession(true);
            client.setCallback(this);
            log.log(Level.INFO, "Connecting to broker: {0}", broker);
            client.connect(connOpts);
            log.info("Connected");
            // Polling starts only after a successful connect; on MqttException it never starts,
            // and client stays null when the constructor threw.
            run();
        } catch(MqttException me) {
            log.log(Level.SEVERE, "reason {0}", me.getReasonCode());
            log.log(Level.SEVERE, "msg {0}", me.getMessage());
            log.log(Level.SEVERE, "loc {0}", me.getLocalizedMessage());
            log.log(Level.SEVERE, "cause {0}", me.getCause());
            log.log(Level.SEVERE, "excep {0}", me);
        }
    }
    
    /**
     * Each pass calls check, waits refreshInterval and then schedules run again, so polling
     * repeats for as long as the schedule runs.
     */
    private void run() {
        schedule.startSerial();
        schedule.callFunction(this::check);
        schedule.waitTime(refreshInterval);
        schedule.callFunction(this::run);
        schedule.end();
    }
    
    protected void sendValue(String value) {
        long t = getModel().getClock();
        // For t = 1500 and value 3.2 the payload is {t:1500, v: 3.2}; keys are unquoted and value
        // is inserted as given.
        String msg = "{t:" + t + ", v: " + value + "}";
        sendMessage(msg);
    }
    
    /**
     * Empty poll hook called each refreshInterval; subclasses read a value here and pass it to
     * sendValue.
     */
    protected void check() {
        
    }

    protected void sendMessage(String payload) {
        try {
            // getBytes uses the platform default charset.
            MqttMessage message = new MqttMessage(payload.getBytes());
            message.setQos(qos);
            client.publish(topic, message);
        } catch (MqttException ex) {
            log.log(Level.SEVERE, "Failed to send message", ex);
        }
    }

    public void connectionLost(Throwable cause) {
        log.severe(cause.toString());
    }

    public void messageArrived(String topic, MqttMessage mm) throws Exception {
        
    }

    public void deliveryComplete(IMqttDeliveryToken imdt) {
        
    }

    /**
     * Disconnects from the broker, when init connected, and releases the client.
     */
    @Override
    protected void destroy() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            if (client != null) {
                client.close();
            }
        } catch (MqttException ex) {
            log.log(Level.SEVERE, "Failed to close the MQTT client", ex);
        }
        super.destroy();
    }
    
}
