package com.misalia.messefrankfurt.model;

import static org.junit.Assert.assertEquals;

import com.misalia.messefrankfurt.utils.GsonUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class NewsFilterTest {

    @Test
    public void switchedOffSourcesHideTheirQueryFeedsButNeverNewsOrBlog() {
        List<News> news = new ArrayList<>();
        for (String type : new String[]{"news", "blog", "twitter", "twitterQuery", "facebook", "facebookQuery", "youtube", "xing"}) {
            news.add(GsonUtils.getInstance().fromJson("{\"id\":\"" + type + "\",\"type\":\"" + type + "\"}", News.class));
        }
        NewsFilter filter = new NewsFilter();
        filter.setFilter("twitter", false);
        filter.setFilter("facebook", false);
        filter.setFilter("xing", false);
        filter.setFilter("news", false);
        List<String> shown = new ArrayList<>();
        for (INews item : filter.getFilteredList(news)) {
            shown.add(item.getType());
        }
        assertEquals("[news, blog, youtube]", shown.toString());
    }
}
