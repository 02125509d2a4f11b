insert into t_userinfo (f_card_id, f_user_name, f_total_gas, f_times) values (?, ?, 0, 0)
