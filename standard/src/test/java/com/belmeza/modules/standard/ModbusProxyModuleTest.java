/*
 * Starts ModbusProxyModule on the encoder and PLC block of encoderAndPlc, with a signal map from
 * the test resources, and drives it from a j2mod TCP master. Output signals are read as input
 * registers and discretes. The master's writes to coils and holding registers reach the input
 * signals only when the timeline runs. The other tests check that a missing map opens no port,
 * that destroy closes the server, how findField resolves and logs "module.field" addresses, and
 * what main prints.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.core.AWRS;
import com.belmeza.core.joints.WTranslationalJoint;
import com.belmeza.heron.v5.AbstractSignal;
import com.belmeza.heron.v5.InputSignal;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WAxis;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.utils.PropertyType;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ModbusProxyModuleTest {

  /** A PLC's I/O block in the model: inputs the master writes, an output it reads. */
  public static class Plc extends Module {
    public InputSignal start = new InputSignal(PropertyType.BOOLEAN);
    public InputSignal speed = new InputSignal(PropertyType.INTEGER);
    public OutputSignal ready = new OutputSignal(PropertyType.BOOLEAN);
    /**
     * A plain field, so findField must refuse it as a signal.
     */
    public double notASignal;

    @Override
    protected void init() {
    }
  }

  /** A slide on a translational joint "slide.T", an encoder on it (k = 1000), a PLC block. */
  static Model encoderAndPlc() {
    Model m = new Model();
    AWRS base = new AWRS("base");
    new WTranslationalJoint(base, new AWRS("slide"), new WHMatrix(), new WAxis(new W3Vector(), new W3Vector(1, 0, 0)));
    m.getDriver().addObjects(base.getTree());
    m.addModule("enc", new Encoder());
    m.setParameter("enc", "axisName", "slide.T");
    m.setParameter("enc", "k", "1000");
    m.addModule("plc", new Plc());
    return m;
  }

  private static int freePort() throws Exception {
    // Binds port 0 to learn a free port, then releases it for the proxy.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static Model proxy(String mapFile, int port) throws Exception {
    Model m = encoderAndPlc();
    // Map file names are looked up in the folder holding signals.xml.
    m.getResourceManager().setFolder(new File(ModbusProxyModuleTest.class.getResource("/modbus/signals.xml").toURI()).getParentFile());
    m.addModule("mb", new ModbusProxyModule());
    m.setParameter("mb", "signalMapFile", mapFile);
    m.setParameter("mb", "port", "" + port);
    m.setParameter("mb", "keepAlive", "true");
    m.init();
    return m;
  }

  @Test
  void aMasterWritesInputsOnTheTimelineAndReadsOutputs() throws Exception {
    int port = freePort();
    Model m = proxy("signals.xml", port);
    Plc plc = (Plc) m.getModule("plc");
    // 70.0001 × 1000 = 70000.1, which becomes 70000 = 1 × 65536 + 4464, so the two words are 1 and
    // 4464.
    m.getDriver().getJoint("slide.T").setValue(70.0001);
    plc.ready.write(true);
    ModbusTCPMaster master = new ModbusTCPMaster("127.0.0.1", port);
    master.connect();
    try {
      InputRegister[] words = master.readInputRegisters(0, 2);
      assertEquals(1, words[0].getValue());
      assertEquals(4464, words[1].getValue());
      assertTrue(master.readInputDiscretes(0, 1).getBit(0));
      master.writeCoil(0, true);
      master.writeSingleRegister(10, new SimpleRegister(-5));
      // The coil write has not reached the model yet; it lands once the timeline runs.
      assertEquals(false, plc.start.read());
      m.runTo(100);
      assertEquals(true, plc.start.read());
      assertEquals(-5, plc.speed.read());
      // The coil reads back the value the master wrote.
      assertTrue(master.readCoils(0, 1).getBit(0));
      // plc.start is an input signal, so the map's input register 2 was left off
      assertThrows(ModbusSlaveException.class, () -> master.readInputRegisters(2, 1));
    } finally {
      master.disconnect();
    }
    m.destroy();
    ModbusTCPMaster again = new ModbusTCPMaster("127.0.0.1", port);
    // After destroy the port takes no connection.
    assertThrows(Exception.class, again::connect);
  }

  @Test
  void aMissingMapStartsNoServer() throws Exception {
    int port = freePort();
    proxy("missing.xml", port);
    // Without its map the module opens no port.
    assertThrows(Exception.class, new ModbusTCPMaster("127.0.0.1", port)::connect);
  }

  @Test
  void findFieldLogsMalformedMissingAndMistypedEndpoints() {
    Model m = encoderAndPlc();
    List<String> logged = BoxSensorTest.messages(Logger.getLogger(ModbusProxyModule.class.getCanonicalName()));
    Plc plc = (Plc) m.getModule("plc");
    assertSame(plc.start, ModbusProxyModule.findField(InputSignal.class, "plc.start", m));
    // Segments after the field are ignored, so "plc.ready.x" still finds plc.ready.
    assertSame(plc.ready, ModbusProxyModule.findField(AbstractSignal.class, "plc.ready.x", m));
    // An address with no field part is invalid and is logged.
    assertNull(ModbusProxyModule.findField(OutputSignal.class, "plc", m));
    assertNull(ModbusProxyModule.findField(OutputSignal.class, "plc.nothing", m));
    assertNull(ModbusProxyModule.findField(OutputSignal.class, "plc.start", m));
    assertNull(ModbusProxyModule.findField(OutputSignal.class, "plc.notASignal", m));
    // One message per null result above, in order.
    assertEquals(List.of("Invalid output endpoint address: {0}", "Cannot find output signal {0} in module {1}",
        "Field {0} in module {1} is not a OutputSignal", "Field {0} in module {1} is not a OutputSignal"), logged);
    // An unknown module gives null without a log message, so the count stays 4.
    assertNull(ModbusProxyModule.findField(OutputSignal.class, "nobody.ready", m));
    assertEquals(4, logged.size());
  }

  @Test
  void mainPrintsThePartsOfAModbusUri() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      ModbusProxyModule.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Each part is printed on its own line after a short tag: scheme, scheme-specific part, host
    // and port.
    assertEquals(List.of("s modbus", "ssp //coil:78", "h coil", "p 78"), buf.toString().lines().toList());
  }
}
