-- Host stand-in: series episodes watched lately.
CREATE TABLE IF NOT EXISTS iptv_series_recent_watch (id INTEGER PRIMARY KEY AUTOINCREMENT,
    series_id TEXT, series_name TEXT, episode_name TEXT, cover TEXT, series_main_image TEXT, image TEXT,
    season_num TEXT, episode_num TEXT, elapsed_time TEXT, episode_duration_sec TEXT, cat_id TEXT,
    series_num TEXT);
