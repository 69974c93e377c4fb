/*
 * Keeps an in-memory top-ten table that is loaded from record 1 of the store when constructed,
 * changed by add, and written back by finish. The constructor closes and clears the store, so
 * connect must be called before finish, which closes and clears it again. The record holds ten
 * pairs, each a UTF name followed by an int.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/*
 * The top ten names and points, most points first, kept in the record store "score".
 */
public final class ScoreTable {

    public String[] names = new String[10];
    public int[] points = new int[10];
    private RecordStore store;

    public ScoreTable() {
        for (int i = 0; i < 10; i++) {
            // Names start empty rather than null so that finish can write them and blanks show for
            // unused places.
            names[i] = "";
        }
        try {
            connect();
            if (store.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 10; i++) {
                    names[i] = dis.readUTF();
                    points[i] = dis.readInt();
                }
                dis.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        store = null;
    }

    public final void add(String name, int score) {
        int place = 10;
        // Moves up only past strictly smaller scores, so a tie goes below the older entry; e.g.
        // points 50,40,30,0… with score 35 stops at place 2.
        while (place > 0 && points[place - 1] < score) {
            place--;
        }
        // A score that is not above the tenth entry is dropped.
        if (place == 10) {
            return;
        }
        // Shifts lower entries down one place, discarding the tenth.
        for (int i = 9; i > place; i--) {
            names[i] = names[i - 1];
            points[i] = points[i - 1];
        }
        names[place] = name;
        points[place] = score;
    }

    public final void connect() {
        try {
            store = RecordStore.openRecordStore("score", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void finish() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < 10; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(points[i]);
            }
            byte[] data = bos.toByteArray();
            // In a store with no records the added record gets ID 1, which the constructor reads
            // back.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dos.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        store = null;
    }
}
