/*
 * Reads and writes favourites through an SQLHelper. A caller sets the domain, and for a single row
 * also the key and value. Then desa inserts the row, obtePerDominiClau fills in the stored id and
 * value, esborra deletes by that id, and obteTots lists every row of the domain. Each call opens
 * its own database and closes it before returning. Rows read back are built by consulta as new
 * Preferit objects that share this helper.
 */
package net.allalor.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.allalor.db.SQLHelper;

/**
 * A favourite city, artist or venue: one row of SQLHelper's Preferit table, found by its domain
 * (Domini) and key (Clau), with the name shown to the user as its value (Valor).
 */
public class Preferit {

    private final SQLHelper helper;
    /**
     * Stays -1 until obtePerDominiClau finds the row or consulta builds this object; desa never
     * sets it, so esborra needs obtePerDominiClau called first.
     */
    private long id = -1;
    private String domini;
    private String clau;
    private String valor;

    public Preferit(SQLHelper helper) {
        this.helper = helper;
    }

    public void setDomini(String domini) {
        this.domini = domini;
    }

    public void setClau(String clau) {
        this.clau = clau;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getClau() {
        return clau;
    }

    public String getValor() {
        return valor;
    }

    // La taula ignora una parella Domini + Clau repetida.
    public void desa() {
        ContentValues values = new ContentValues();
        values.put(SQLHelper.COLUMNA_DOMINI, domini);
        values.put(SQLHelper.COLUMNA_CLAU, clau);
        values.put(SQLHelper.COLUMNA_VALOR, valor);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert(SQLHelper.TAULA_PREFERIT, null, values);
        db.close();
    }

    public void obtePerDominiClau() {
        // The rows come ordered by id, so with more than one match the lowest id is taken; with no
        // match, id and valor keep what they held.
        List<Preferit> lTrobats = consulta(SQLHelper.COLUMNA_DOMINI + "=? AND " + SQLHelper.COLUMNA_CLAU + "=?", domini, clau);
        if (!lTrobats.isEmpty()) {
            id = lTrobats.get(0).id;
            valor = lTrobats.get(0).valor;
        }
    }

    public void esborra() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(SQLHelper.TAULA_PREFERIT, SQLHelper.COLUMNA_ID + "=?", new String[]{String.valueOf(id)});
        db.close();
    }

    public List<Preferit> obteTots() {
        return consulta(SQLHelper.COLUMNA_DOMINI + "=?", domini);
    }

    private List<Preferit> consulta(String sWhere, String... args) {
        List<Preferit> lPreferits = new ArrayList<Preferit>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // The indexes 0 to 3 read below assume SQLHelper.COLUMNES lists id, domain, key and value
        // in that order.
        Cursor cursor = db.query(SQLHelper.TAULA_PREFERIT, SQLHelper.COLUMNES, sWhere, args, null, null, SQLHelper.COLUMNA_ID);
        while (cursor.moveToNext()) {
            Preferit oP = new Preferit(helper);
            oP.id = cursor.getLong(0);
            oP.domini = cursor.getString(1);
            oP.clau = cursor.getString(2);
            oP.valor = cursor.getString(3);
            lPreferits.add(oP);
        }
        cursor.close();
        db.close();
        return lPreferits;
    }
}
