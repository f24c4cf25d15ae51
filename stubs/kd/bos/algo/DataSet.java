// Stands in for the host platform's kd.bos.algo.DataSet: the rows of one query, read in full.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** One pass: the rows read here are not read again; copy() gives a fresh pass. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(next++);
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
