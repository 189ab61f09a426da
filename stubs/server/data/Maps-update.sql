-- The stand-in map site's changes to the bundled database: the build runs this after
-- src/main/sql/Maps.sql to make the server's newer Maps.bin. A resort the bundled database lacks,
-- with its map, and a newer map for an existing resort.
INSERT INTO t_resorts (resort_code, resort_name, resort_state, resort_country, resort_lat, resort_long,
	resort_url, resort_resort_info_url, resort_snow_url,
	resort_snow_update_complete, resort_weather_update_complete, resort_info_update_complete) VALUES
	('bearpaw1', 'Bear Paw Peak', 'COLORADO', 'UNITED STATES', 39.8841, -105.7623,
		'http://www.bearpawpeak.example', 'http://www.snocountry.com/resort-info/colorado/bear-paw-peak.html', 'http://www.snocountry.com/snow-report/colorado/bear-paw-peak.html',
		'Thu Jan 01 00:00:00 GMT 2015', 'Thu Jan 01 00:00:00 GMT 2015', 'Thu Jan 01 00:00:00 GMT 2015');

INSERT INTO t_maps (resort_code, map_code, map_desc, map_size, map_date) VALUES
	('bearpaw1', 'bearpaw1', 'Bear Paw Peak - Trail Map', 598210, '11/02/2013');

UPDATE t_maps SET map_size = 640233, map_date = '11/01/2013' WHERE map_code = 'alta1';
