-- Demo rows: episodes watched lately (times in seconds and in milliseconds).
INSERT INTO iptv_series_recent_watch (series_id, series_name, episode_name, cover, series_main_image, image, season_num, episode_num, elapsed_time, episode_duration_sec, cat_id, series_num) VALUES
 ('502', 'Suburra', 'Episodio 7', '', '', '', '1', '7', '1500000', '3000', '9', '2'),
 ('501', 'Gomorra', 'Episodio 3', '', '', '', '2', '3', '2900', '3000', '9', '1'),
 ('501', 'Gomorra', 'Episodio 4', '', '', '', '2', '4', '1200', '3000', '9', '1');
