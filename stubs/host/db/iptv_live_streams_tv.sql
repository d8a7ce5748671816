-- Host stand-in: the user's VOD and live lists.
CREATE TABLE IF NOT EXISTS iptv_vod_streams (streamId TEXT, name TEXT, streamIcon TEXT,
    containerExtension TEXT, categoryId TEXT, num_ TEXT);
CREATE TABLE IF NOT EXISTS iptv_live_streams (stream_id TEXT, name TEXT, num TEXT, categoryID TEXT,
    category_name TEXT, epg_channel_id TEXT, stream_icon TEXT, stream_type TEXT);
