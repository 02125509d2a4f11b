select id, f_user_name, f_card_id, f_total_gas, f_times from t_userinfo where f_card_id = ?
