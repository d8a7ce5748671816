-- Demo rows: films watched lately (one half seen, one finished, one with times in ms and s).
INSERT INTO iptv_movie_streams_recent_watch (stream_id, name, stream_icon, container_extension, categoryID, num, movie_elapsed_time, movie_duration) VALUES
 ('102', 'La grande bellezza', '', 'mkv', '7', '2', '5300', '5400'),
 ('103', 'Nuovo Cinema Paradiso', '', 'mp4', '7', '3', '3600000', '7200'),
 ('101', 'Il sorpasso', '', 'mp4', '7', '1', '1800', '5400');
