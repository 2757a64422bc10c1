/*
 * Holds one chart point (candle) row and fills it from a decoded JSON map, while
 * CDGrafHistObjectDao keeps the same eight fields in SQLite. fromJson sets defaults and then calls
 * updateFromJson. updateFromJson reads keys by their position in the fields array, so the array
 * and the assignment order must be changed together. The id is never taken from the map; it comes
 * from fromJson's argument, a constructor, or the DAO after insert.
 */
package kz.selmetor.mtrade.db;

import java.util.Date;
import java.util.Map;

import kz.selmetor.mtrade.system.CoreHelper;

/**
 * One chart point (candle) of an instrument: date, open, max, min, close and volume.
 */
public class CDGrafHistObject {
	/**
	 * Row key. It is null until CDGrafHistObjectDao.updateKeyAfterInsert stores the SQLite rowid.
	 */
	private Long id;
	private Long instrId;
	private Date date;
	private Double open;
	private Double max;
	private Double min;
	private Double close;
	private Double volume;
	/**
	 * Key names read by updateFromJson by position; index 0 ("id") is never read from the map.
	 */
	public static String[] fields = new String[] {
		"id",
		"instrId",
		"date",
		"open",
		"max",
		"min",
		"close",
		"volume",
	};

	public CDGrafHistObject() {
	}

	public CDGrafHistObject(Long id, Long instrId, Date date, Double open, Double max, Double min, Double close, Double volume) {
		this.id = id;
		this.instrId = instrId;
		this.date = date;
		this.open = open;
		this.max = max;
		this.min = min;
		this.close = close;
		this.volume = volume;
	}

	public CDGrafHistObject(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getInstrId() {
		return instrId;
	}
	public void setInstrId(Long instrId) {
		this.instrId = instrId;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public Double getOpen() {
		return open;
	}
	public void setOpen(Double open) {
		this.open = open;
	}
	public Double getMax() {
		return max;
	}
	public void setMax(Double max) {
		this.max = max;
	}
	public Double getMin() {
		return min;
	}
	public void setMin(Double min) {
		this.min = min;
	}
	public Double getClose() {
		return close;
	}
	public void setClose(Double close) {
		this.close = close;
	}
	public Double getVolume() {
		return volume;
	}
	public void setVolume(Double volume) {
		this.volume = volume;
	}
	/**
	 * Defaults every field before merging the map.
	 */
	public CDGrafHistObject fromJson(Long valId, Map<String, Object> con) {
		id = valId;
		instrId = 0l;
		// If the map has no date key, the candle is dated at the moment of this call.
		date = new Date();
		open = 0d;
		max = 0d;
		min = 0d;
		close = 0d;
		volume = 0d;
		updateFromJson(con);
		return this;
	}
	/**
	 * Partial update: a missing or null key keeps the field's current value; dates are epoch
	 * milliseconds.
	 */
	public void updateFromJson(Map<String, Object> con) {
		int i = 0;
		// ++i steps to the next key before each read, starting at fields[1]. Example: a map with
		// only max 10.5 and min 9.8 sets max (index 4) and min (index 5) and keeps every other
		// field unchanged, which is how a partial update avoids wiping the rest of the candle.
		instrId = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : instrId;
		// date is read as epoch milliseconds. Text that is not a whole number makes Long.parseLong
		// throw NumberFormatException, so the fields after it keep their old values.
		date = con.get(fields[++i]) != null ? new Date(Long.parseLong(con.get(fields[i]).toString())) : date;
		open = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : open;
		max = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : max;
		min = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : min;
		close = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : close;
		volume = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : volume;
	}

}
