/*
 * Holds a fair's ground plan and hall list, plus a runtime Fairground that supplies colors and
 * decides which halls are active. setFairground stores the fairground and, if a ground plan
 * already exists, passes it the active-hall list. getActiveHalls builds that list lazily. Halls
 * can be looked up by id, ground-plan areas by screen point, and plan background URLs collected
 * per fair.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HallData {

	private GroundPlan groundPlan;
	private List<Hall> halls;

	/**
	 * Transient fields are skipped by serialization and are set only at runtime.
	 */
	private transient Fairground fairground;
	private transient List<Hall> activeHalls;
	private final transient Fairground.ColorData defaultColor = new Fairground.ColorData();

	public GroundPlan getGroundPlan() {
		if (groundPlan == null) {
			groundPlan = new GroundPlan();
		}
		return groundPlan;
	}

	public void setFairground(Fairground fairground) {
		this.fairground = fairground;
		GroundPlan plan = groundPlan;
		if (plan != null) {
			plan.setAllActiveHalls(getActiveHalls());
		}
	}

	public List<Hall> getHalls() {
		return halls == null ? Collections.EMPTY_LIST : halls;
	}

	/**
	 * Falls back to one shared default color when no fairground is set or it has no entry for the
	 * id.
	 */
	public Fairground.ColorData getColor(String id) {
		Fairground.ColorData color = fairground != null ? fairground.getColor(id) : null;
		return color == null ? defaultColor : color;
	}

	public boolean isAreaEnabled(GroundPlan.Area area) {
		return area != null && area.hasEnabledHalls();
	}

	/**
	 * Goes through getGroundPlan, so with no plan it tests an empty new plan and returns an empty
	 * list.
	 */
	public List<GroundPlan.Area> getAreasAtPoint(float pixelX, float pixelY) {
		List<GroundPlan.Area> result = new ArrayList<GroundPlan.Area>();
		GroundPlan map = getGroundPlan();
		for (GroundPlan.Area area : map.getAreas()) {
			if (area.hitTest(pixelX, pixelY)) {
				result.add(area);
			}
		}
		return result;
	}

	public Hall getHallById(String hallId) {
		if (!TextUtils.isEmpty(hallId)) {
			for (Hall hall : getHalls()) {
				if (hallId.equals(hall.getId())) {
					return hall;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null while halls or fairground is unset; once built, the filtered list is cached and
	 * not rebuilt on later calls.
	 */
	public List<Hall> getActiveHalls() {
		if (activeHalls == null && halls != null && fairground != null) {
			activeHalls = new ArrayList<Hall>();
			for (Hall hall : halls) {
				if (fairground.isActiveHallId(hall.getId())) {
					activeHalls.add(hall);
				}
			}
		}
		return activeHalls;
	}

	public List<String> getAllImageUrls(String fairId) {
		List<String> urls = new ArrayList<String>();
		if (halls != null) {
			for (Hall hall : halls) {
				String url = hall.getPlan() != null ? hall.getPlan().getBackgroundUrl(fairId) : null;
				if (url != null) {
					urls.add(url);
				}
			}
		}
		return urls;
	}
}
