package net.dratevik.app;

// Opens the cloud works list filtered by kind.
final class CloudWorks {
    // Translates the filter into the works-page kind and opens it.
    static void show(MainActivity activity, String filter) {
        // "all" and "audio" pass through unchanged; WorksPolicy maps every other filter.
        WorksScreen.kind = filter.equals("all") ? "all" : filter.equals("audio") ? "audio" : WorksPolicy.kind(filter);
        activity.works();
    }
}
