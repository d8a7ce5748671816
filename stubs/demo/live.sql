-- Demo rows: the user's VOD list and live channels (with a duplicate, a foreign-prefixed copy and
-- "BAR"/"SD" variants).
INSERT INTO iptv_vod_streams (streamId, name, streamIcon, containerExtension, categoryId, num_) VALUES
 ('104', 'Mediterraneo', '', 'mp4', '7', '4'),
 ('101', 'Il sorpasso', '', 'mp4', '7', '1');
INSERT INTO iptv_live_streams (stream_id, name, num, categoryID, category_name, epg_channel_id, stream_icon, stream_type) VALUES
 ('11', 'IT: Rai 1 HD', '1', '1', 'ITALIA', 'rai1.it', '', 'live'),
 ('11', 'IT: Rai 1 HD', '2', '1', 'ITALIA', 'rai1.it', '', 'live'),
 ('12', 'IT: Rai 2', '3', '1', 'ITALIA', 'rai2.it', '', 'live'),
 ('21', 'IT: Sky Sport Uno BAR', '4', '2', 'SPORT', 'skysportuno.it', '', 'live'),
 ('22', 'IT: Sky Sport Uno', '5', '2', 'SPORT', 'skysportuno.it', '', 'live'),
 ('23', 'IT: Sky Sport Uno SD', '6', '2', 'SPORT', 'skysportuno.it', '', 'live'),
 ('24', 'DE: Sky Sport Uno', '7', '2', 'SPORT', 'skysportuno.de', '', 'live'),
 ('31', 'IT: DAZN 1', '8', '2', 'SPORT', 'dazn1.it', '', 'live'),
 ('41', 'XXX Hot Club', '9', '3', 'ADULTI XXX', '', '', 'live'),
 ('42', 'IT: Eurosport 1', '10', '2', 'SPORT', 'eurosport1.it', '', 'live');
