package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's forum server, on this machine only, keeping its posts in memory. Pages
 * have the form ForumCanvas.fetchPage reads: the item count, then per item type, label, value,
 * input mode and parameter name split by BEL, items split by '|'. Type 1 is a text field; a line
 * whose value has three characters or more links to that page, and with input mode 1 it submits
 * the page's text fields.
 */
public final class ForumServer extends StandIn {
    static final String[] BOARDS = { "综合讨论", "新手求助", "职业心得", "副本攻略", "玩家交流" };
    private final List<Topic> topics = new ArrayList<Topic>();
    
    static final class Topic {
        final int board;
        final String title;
        final String content;
        final List<String> replies = new ArrayList<String>();

        Topic(int board, String title, String content) {
            this.board = board;
            this.title = title;
            this.content = content;
        }
    }

    public ForumServer(int port) throws IOException {
        super(port);
    }

    String reply(String path, Map<String, String> query) {
        return page(path.substring(path.lastIndexOf('/') + 1), query);
    }

    synchronized String page(String name, Map<String, String> query) {
        int board = number(query.get("BoardID"));
        int id = number(query.get("ID"));
        List<String> items = new ArrayList<String>();
        if (name.isEmpty()) {
            for (int b = 0; b < BOARDS.length; b++) {
                items.add(line(BOARDS[b], "java_listb.asp?BoardID=" + (b + 1), 0));
            }
        } else if (name.equals("java_listb.asp") && board > 0) {
            boardPage(board, items);
        } else if (name.equals("java_post.asp") && board > 0) {
            items.add(field("标题", "title"));
            items.add(field("内容", "content"));
            items.add(line("发表", "java_save.asp?BoardID=" + board, 1));
        } else if (name.equals("java_save.asp") && board > 0 && filled(query.get("title")) && filled(query.get("content"))) {
            topics.add(new Topic(board, clean(query.get("title")), clean(query.get("content"))));
            boardPage(board, items);
        } else if (name.equals("java_topic.asp") && id > 0 && id <= topics.size()) {
            topicPage(topics.get(id - 1), id, items);
        } else if (name.equals("java_reply.asp") && id > 0 && id <= topics.size()) {
            items.add(field("内容", "content"));
            items.add(line("发表回复", "java_resave.asp?ID=" + id, 1));
        } else if (name.equals("java_resave.asp") && id > 0 && id <= topics.size() && filled(query.get("content"))) {
            topics.get(id - 1).replies.add(clean(query.get("content")));
            topicPage(topics.get(id - 1), id, items);
        } else {
            return null;
        }
        // The reader drops the page's first character.
        return "\uFEFF" + items.size() + "|" + String.join("|", items) + "|";
    }

    private void boardPage(int board, List<String> items) {
        items.add(line("发表新主题", "java_post.asp?BoardID=" + board, 0));
        for (int id = topics.size(); id >= 1; id--) {
            Topic topic = topics.get(id - 1);
            if (topic.board == board) {
                items.add(line(topic.title + " (" + topic.replies.size() + ")", "java_topic.asp?ID=" + id, 0));
            }
        }
    }

    private void topicPage(Topic topic, int id, List<String> items) {
        items.add(line(topic.title, "", 0));
        items.add(line(topic.content, "", 0));
        for (String reply : topic.replies) {
            items.add(line("回复: " + reply, "", 0));
        }
        items.add(line("回复此主题", "java_reply.asp?ID=" + id, 0));
        items.add(line("返回板块", "java_listb.asp?BoardID=" + topic.board, 0));
    }

    private static String line(String label, String value, int mode) {
        return "0\u0007" + label + "\u0007" + value + "\u0007" + mode + "\u0007 ";
    }

    private static String field(String label, String param) {
        return "1\u0007" + label + "\u0007\u00070\u0007" + param;
    }

    private static boolean filled(String text) {
        return text != null && !text.trim().isEmpty();
    }

    // '|' and BEL would split the page
    private static String clean(String text) {
        return text.replace('|', ' ').replace('\u0007', ' ').trim();
    }


    public static void main(String[] args) throws IOException {
        ForumServer server = new ForumServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("forum stand-in on http://127.0.0.1:" + server.port() + "/javabbs/");
    }
}
