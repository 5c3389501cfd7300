// Stand-in for the simulation host: the Modbus process image j2mod serves, one signal per mapped
// address. Reads give the signal's current value (a bit: true or a non-zero number; a register: a
// number's low 16 bits, a boolean as 1/0); writes hand the value (Boolean, or the register as a
// signed 16-bit Integer) to the signal through the executor. Unmapped addresses are illegal.
package com.belmeza.modbus;

import com.belmeza.heron.v5.AbstractSignal;
import com.belmeza.heron.v5.xml.signals.SignalsMap.Kind;
import com.ghgande.j2mod.modbus.procimg.DigitalIn;
import com.ghgande.j2mod.modbus.procimg.DigitalOut;
import com.ghgande.j2mod.modbus.procimg.FIFO;
import com.ghgande.j2mod.modbus.procimg.File;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.ProcessImage;
import com.ghgande.j2mod.modbus.procimg.Register;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

class SignalImage implements ProcessImage {
  static class Point implements DigitalOut, Register {
    private final AbstractSignal signal;
    private final Executor executor;

    Point(AbstractSignal signal, Executor executor) {
      this.signal = signal;
      this.executor = executor;
    }

    @Override
    public boolean isSet() {
      Object v = signal.read();
      return v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).doubleValue() != 0;
    }

    @Override
    public void set(boolean b) {
      executor.execute(() -> signal.write(b));
    }

    @Override
    public int getValue() {
      Object v = signal.read();
      return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v instanceof Number ? ((Number) v).intValue() & 0xFFFF : 0;
    }

    @Override
    public int toUnsignedShort() {
      return getValue();
    }

    @Override
    public short toShort() {
      return (short) getValue();
    }

    @Override
    public byte[] toBytes() {
      int v = getValue();
      return new byte[] {(byte) (v >> 8), (byte) v};
    }

    @Override
    public void setValue(int v) {
      int word = (short) v;
      executor.execute(() -> signal.write(word));
    }

    @Override
    public void setValue(short v) {
      setValue((int) v);
    }

    @Override
    public void setValue(byte[] bytes) {
      setValue((bytes[0] << 8) | (bytes[1] & 0xFF));
    }
  }

  private final Map<Kind, TreeMap<Integer, Point>> tables = new EnumMap<>(Kind.class);

  SignalImage() {
    for (Kind k : Kind.values()) {
      tables.put(k, new TreeMap<>());
    }
  }

  void put(Kind kind, int address, Point p) {
    tables.get(kind).put(address, p);
  }

  private Point get(Kind kind, int ref) throws IllegalAddressException {
    Point p = tables.get(kind).get(ref);
    if (p == null) {
      throw new IllegalAddressException();
    }
    return p;
  }

  private Point[] range(Kind kind, int ref, int count) throws IllegalAddressException {
    Point[] r = new Point[count];
    for (int i = 0; i < count; i++) {
      r[i] = get(kind, ref + i);
    }
    return r;
  }

  /** One past the highest mapped address. */
  private int count(Kind kind) {
    TreeMap<Integer, Point> t = tables.get(kind);
    return t.isEmpty() ? 0 : t.lastKey() + 1;
  }

  @Override
  public DigitalOut[] getDigitalOutRange(int ref, int count) throws IllegalAddressException {
    return range(Kind.coil, ref, count);
  }

  @Override
  public DigitalOut getDigitalOut(int ref) throws IllegalAddressException {
    return get(Kind.coil, ref);
  }

  @Override
  public int getDigitalOutCount() {
    return count(Kind.coil);
  }

  @Override
  public DigitalIn[] getDigitalInRange(int ref, int count) throws IllegalAddressException {
    return range(Kind.discreteInput, ref, count);
  }

  @Override
  public DigitalIn getDigitalIn(int ref) throws IllegalAddressException {
    return get(Kind.discreteInput, ref);
  }

  @Override
  public int getDigitalInCount() {
    return count(Kind.discreteInput);
  }

  @Override
  public InputRegister[] getInputRegisterRange(int ref, int count) throws IllegalAddressException {
    return range(Kind.inputRegister, ref, count);
  }

  @Override
  public InputRegister getInputRegister(int ref) throws IllegalAddressException {
    return get(Kind.inputRegister, ref);
  }

  @Override
  public int getInputRegisterCount() {
    return count(Kind.inputRegister);
  }

  @Override
  public Register[] getRegisterRange(int ref, int count) throws IllegalAddressException {
    return range(Kind.holdingRegister, ref, count);
  }

  @Override
  public Register getRegister(int ref) throws IllegalAddressException {
    return get(Kind.holdingRegister, ref);
  }

  @Override
  public int getRegisterCount() {
    return count(Kind.holdingRegister);
  }

  @Override
  public File getFile(int ref) throws IllegalAddressException {
    throw new IllegalAddressException();
  }

  @Override
  public File getFileByNumber(int ref) throws IllegalAddressException {
    throw new IllegalAddressException();
  }

  @Override
  public int getFileCount() {
    return 0;
  }

  @Override
  public FIFO getFIFO(int ref) throws IllegalAddressException {
    throw new IllegalAddressException();
  }

  @Override
  public FIFO getFIFOByAddress(int ref) throws IllegalAddressException {
    throw new IllegalAddressException();
  }

  @Override
  public int getFIFOCount() {
    return 0;
  }
}
