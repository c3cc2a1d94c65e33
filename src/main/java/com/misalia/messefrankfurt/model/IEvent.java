/*
 * List item for an event: start and end as raw strings and parsed Dates, description texts,
 * location with sort key, image, program ordering and matching on several words.
 */
package com.misalia.messefrankfurt.model;

import java.util.Date;

public interface IEvent extends IListContent {

	String getStartDate();
	String getStartDay();
	Date getParsedStartDate();
	Date getParsedEndDate();
	String getStartTime();
	String getEndTime();
	String getDescription();
	String getShortDescription();
	String getLocation();
	String getSortLocation();
	String getImage();
	String getProgram();
	int getProgramPos();
	int getStagePosition();
	boolean matchesAll(String[] words);
}
