-- Host stand-in: films watched lately (times in seconds or milliseconds).
CREATE TABLE IF NOT EXISTS iptv_movie_streams_recent_watch (id INTEGER PRIMARY KEY AUTOINCREMENT,
    stream_id TEXT, name TEXT, stream_icon TEXT, container_extension TEXT, categoryID TEXT, num TEXT,
    movie_elapsed_time TEXT, movie_duration TEXT);
