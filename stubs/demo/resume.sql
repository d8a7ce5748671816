-- Demo rows: the player's resume points (a film also in the recent list, a film, an episode).
INSERT INTO iptv_resume_player (streamID, type, stream_time_elapsed, stream_duration) VALUES
 ('104', 'movie', '2400', '6000'),
 ('900', 'series', '600', '3000'),
 ('101', 'movie', '1900', '5400');
