-- Host stand-in: the player's resume points (VOD, series and live).
CREATE TABLE IF NOT EXISTS iptv_resume_player (id INTEGER PRIMARY KEY AUTOINCREMENT, streamID TEXT,
    type TEXT, stream_time_elapsed TEXT, stream_duration TEXT);
