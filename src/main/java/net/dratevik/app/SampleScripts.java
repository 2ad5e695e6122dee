/*
 * Supplies canned sample scripts, Chinese by default or English on request, and returns one chosen
 * at random that differs from the text passed in, so the caller always gets a different script
 * from the one it has.
 */
package net.dratevik.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

final class SampleScripts {
    private static final String[] ZH = {
            "欢迎来到今天的直播间！好物不必复杂，适合自己最重要。接下来，我们一起看看它的细节、使用方式和真实体验。喜欢的朋友，可以先收藏，慢慢了解再决定。",
            "清晨的第一束光，落在街角的小店。热气从杯口缓缓升起，熟悉的问候准时响起。城市还没有完全醒来，生活的温度，已经在这里悄悄延续。",
            "你好，欢迎收听这一期播客。今天我们聊聊那些让生活变轻松的小习惯。也许只是每天留出十分钟，放下手机，听听内心的声音，就会发现新的答案。",
            "故事开始于一个下雨的傍晚。她推开那扇旧木门，听见风铃轻轻响了一声。桌上放着一封没有署名的信，字迹熟悉，却让她想起了很久以前的夏天。",
            "学习一件新事物，可以先从一个小问题开始。试着观察、提出猜想，再亲手验证。答案不一定马上出现，但每一次思考，都会让我们离它更近一点。",
            "今天介绍的这件日常好物，设计简单，用起来却很顺手。我们先看材质，再试一试实际效果。选购之前，别忘了确认尺寸和自己的使用需求。",
            "夜色渐深，窗外的灯一盏盏亮起。如果今天有一点疲惫，就让自己慢下来。那些尚未完成的事情，可以留给明天。此刻，请好好休息，愿你拥有一个安稳的梦。",
            "每一次认真表达，都值得被听见。无论是一段故事、一堂课程，还是一句简单的问候，让声音承载心意，让灵感慢慢成为作品。"
    };

    private static final String[] EN = {
            "Welcome to today's story. A small idea can become something remarkable when we give it a voice. Take a breath, imagine the scene, and let the journey begin.",
            "Good evening, and welcome to our podcast. Today we explore the small habits that make everyday life a little brighter. Let's begin with one simple question: what inspired you today?",
            "Morning light filled the quiet room. On the table lay a letter, a cup of tea, and the promise of a new beginning. Outside, the city was waking up."
    };

    /**
     * Builds the candidate list by dropping any script equal to current, then picks uniformly from
     * the rest. With the three English scripts and current equal to the second, choices holds the
     * first and third, and nextInt(2) picks between them. A null or unlisted current leaves every
     * script eligible.
     */
    static String next(String current, boolean english) {
        String[] scripts = english ? EN : ZH;
        List<String> choices = new ArrayList<>();
        for (String script : scripts) if (!script.equals(current)) choices.add(script);
        return choices.get(ThreadLocalRandom.current().nextInt(choices.size()));
    }
}
