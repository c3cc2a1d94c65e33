/*
 * A Session subclass whose only constructor copies another session by passing each of its getter
 * values, including sub-sessions and parent session, to the Session constructor.
 */
package com.misalia.messefrankfurt.model;

public class SpeakerSession extends Session {

    public SpeakerSession(Session session) {
        super(session.getId(), session.getTitle(), session.getStartDate(), session.getEndDate(), session.getLocation(), session.getSortKey(), session.getCategory(),
                session.getChairman(), session.getDescription(), session.getParentId(), session.getContacts(), session.getHighlight(), session.getStartTime(), session.getEndTime(),
                session.getParsedStartDate(), session.getParsedEndDate(), session.getSubSessions(), session.getParentSession());
    }
}
