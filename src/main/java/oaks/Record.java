/*
 * Holds a growing list of rows, keeping at most limit of them in memory. When the write buffer
 * fills, it is serialized to a temp file and a new buffer is started. get reads a row from the
 * write buffer, from the last loaded file, or from a file it loads. Serialization writes every row
 * in order, and reading them back adds each again, which rebuilds the temp files.
 */
package oaks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

class Record<E extends View> implements Serializable {
  private static final long serialVersionUID=1;
  
  /**
   * Per-instance suffix for temp file names, the hash code in base 36; the same String object is
   * the lock around reads.
   */
  private String tail = null;
  
  private volatile int limit;
  
  private volatile int all_count = 0;
  
  private volatile int one_count = 0;
  
  private transient volatile Object[] write_data = null;
  
  private transient volatile ArrayList<File> tmp = new ArrayList<File>();
  
  private transient volatile int read_no = -1;
  
  private transient volatile int write_no = -1;
  
  private transient volatile Object[] read_data = null;
  
  private void writeObject(ObjectOutputStream stream) throws IOException,DB.DBException {
    stream.defaultWriteObject();
    for (int i=0;i<all_count;i++) {
      stream.writeObject(get(i));
    }
  }
  
  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException,DB.DBException {
    stream.defaultReadObject();
    // Transient buffers are null after deserialization and must be rebuilt before add, which
    // counts the rows again from zero.
    final int cnt = all_count;
    all_count = 0;
    one_count = 0;
    init();
    for (int i=0;i<cnt;i++) {
      add((E)stream.readObject());
    }
  }
  
  @Override
  protected void finalize() throws Throwable {
    if (tmp == null) { return; }
    for (File f : tmp){
      /* 必ず一時ファイルが存在するとは限らないためエラー対処しない。 */
      f.delete();
    }
  }
  
  @SuppressWarnings("unused")
  private Record() {
    tail = Integer.toString(hashCode(),36);
  }
  
  Record(final int lim) {
    this();
    limit = lim;
    init();
  }
  
  private void init() {
    write_data = new Object[limit];
    tmp = new ArrayList<File>();
    read_no = -1;
    write_no = -1;
  }
  
  void add(final E v) throws DB.DBException {
    ObjectOutputStream out=null;
    try {
      synchronized (tmp) {
        // A full buffer is written out as one array, and files are added in order, so file n holds
        // rows n*limit up to n*limit+limit-1.
        if (one_count>=limit) {
          File swap = File.createTempFile("oaks",tail);
          swap.deleteOnExit();
          out = new ObjectOutputStream(new FileOutputStream(swap));
          out.writeObject(write_data);
          write_data = new Object[limit];
          one_count = 0;
          tmp.add(swap);
        }
        write_data[one_count] = v;
        // Records which group the in-memory buffer holds, so get can tell whether a row is still
        // in memory.
        write_no = all_count/limit;
        ++one_count;
        ++all_count;
      }
    }catch(IOException e) {
      throw new DB.DBException(e);
    }finally {
      if (out != null) {
        try {
          out.close();
        }catch(Exception e) {
        }
      }
    }
  }
  
  int size() { return all_count; }
  
  @SuppressWarnings("unchecked")
  E get(final int index) throws DB.DBException {
    if (index<0) { return null; }
    if (all_count<=index) { return null; }
    // Example: limit 100 and index 250 give group 2, offset 50. After 250 adds, groups 0 and 1 are
    // files and group 2 is the write buffer.
    int grp = index/limit;
    int offset = index%limit;
    synchronized(tail) {
      ObjectInputStream in = null;
      synchronized (tmp) {
        if (write_no == grp) {
          return (E)write_data[offset];
        }
      }
      try {
        // Only one loaded file is kept, so reads that alternate between file groups reload a file
        // each time.
        if (read_no == grp && read_data != null) {
          return (E)read_data[offset];
        }
        synchronized (tmp) {
          in = new ObjectInputStream(new FileInputStream(tmp.get(grp)));
        }
        // The whole group array is read back and cached with its group number for later reads from
        // the same file.
        read_data = (Object[])in.readObject();
        read_no = grp;
        return (E)read_data[offset];
      }catch(ClassNotFoundException cnfe) {
        return null;
      }catch(IOException ie) {
        throw new DB.DBException(ie);
      }finally {
        if (in != null) {
          try {
            in.close();
          }catch(Exception e) {
          }
        }
      }
    }
  }
  
}
