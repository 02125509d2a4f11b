insert into t_sellinggas (f_userinfo_id, f_pregas, f_preamount, f_operate_date) select id, ?, ?, datetime('now', 'localtime') from t_userinfo where f_card_id = ?
