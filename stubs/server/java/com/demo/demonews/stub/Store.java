// Stand-in for the DemoNews backend, which can't be had: used by the tests and the start command.
// This part is its in-memory state, seeded from stub/seed.json on the class path.
package com.demo.demonews.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Users, categories, posts, comments, messages and the rest the server keeps. URLs are kept
 * relative to the server root ("files/..."); the server makes them absolute when it answers.
 */
final class Store {

    static final class User {
        int id, user_group;
        String name, password, fullname, email, foto, info, land;
        List<Integer> bookmarks = new ArrayList<>();
    }

    static final class Category {
        int id, parent_id;
        String name, alt_name, icon, descr;
        JsonArray xfields;
    }

    static final class Post {
        int id, author_id, views, likes;
        double rating;
        String title, short_story, full_story, alt_name, date, image_url, video_url, tags, xfields;
        List<Integer> categories = new ArrayList<>();
        List<String> images = new ArrayList<>();
        Set<Integer> likedBy = new HashSet<>();
    }

    static final class Comment {
        int id, post_id, user_id, likes, parent;
        String date, text;
        Set<Integer> likedBy = new HashSet<>();
    }

    static final class Message {
        int id, from, to, conv;
        String text, created_at;
        boolean read;
        Set<Integer> hiddenFor = new HashSet<>();
    }

    static final class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) { this.contentType = contentType; this.data = data; }
    }

    private static final class Seed {
        List<User> users;
        List<Category> categories;
        List<Post> posts;
        List<Comment> comments;
        List<Message> messages;
        List<Integer> news_notifications;
        JsonObject config;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Category> categories;
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Comment> comments;
    final List<Message> messages;
    /** Post ids announced as news notifications, newest first. */
    final List<Integer> newsNotes;
    final JsonObject config;

    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, String> pushTokens = new HashMap<>();
    final List<String> reports = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** Per user: hidden news ids, and per conversation the last message id seen when hidden. */
    final Map<Integer, Set<Integer>> hiddenNews = new HashMap<>();
    final Map<Integer, Map<Integer, Integer>> hiddenChats = new HashMap<>();

    private final Map<String, Integer> convIds = new HashMap<>();
    final Map<Integer, int[]> convUsers = new HashMap<>();
    private int nextId = 1000;

    Store() {
        Seed s;
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("/stub/seed.json"), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("stub/seed.json not readable", e);
        }
        for (User u : s.users) users.put(u.id, u);
        categories = s.categories;
        for (Post p : s.posts) posts.put(p.id, p);
        comments = s.comments;
        messages = s.messages;
        for (Message m : messages) m.conv = conversation(m.from, m.to);
        newsNotes = s.news_notifications;
        config = s.config;
    }

    /** Ids for new users, posts, comments, messages and uploads; above every seeded id. */
    int nextId() { return nextId++; }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    Category category(int id) {
        for (Category c : categories) if (c.id == id) return c;
        return null;
    }

    User userByName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    /** The conversation id of two users, made on first use. */
    int conversation(int a, int b) {
        String key = Math.min(a, b) + ":" + Math.max(a, b);
        Integer id = convIds.get(key);
        if (id == null) {
            id = convIds.size() + 1;
            convIds.put(key, id);
            convUsers.put(id, new int[]{a, b});
        }
        return id;
    }

    Integer existingConversation(int a, int b) {
        return convIds.get(Math.min(a, b) + ":" + Math.max(a, b));
    }

    int commentsCount(int postId) {
        int n = 0;
        for (Comment c : comments) if (c.post_id == postId) n++;
        return n;
    }
}
